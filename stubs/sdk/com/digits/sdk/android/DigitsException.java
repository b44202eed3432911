// Stand-in for Digits (Fabric phone sign-in, not served by any registry): a failed sign-in.
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {
}

// Stand-in for Digits (Fabric phone sign-in, not served by any registry): a signed-in session.
package com.digits.sdk.android;

public class DigitsSession {
}

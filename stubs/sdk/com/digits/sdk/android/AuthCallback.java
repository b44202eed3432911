// Stand-in for Digits (Fabric phone sign-in, not served by any registry): the result of a sign-in.
package com.digits.sdk.android;

public interface AuthCallback {
    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}

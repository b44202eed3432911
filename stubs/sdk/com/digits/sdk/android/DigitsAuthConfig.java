// Stand-in for Digits (Fabric phone sign-in, not served by any registry): the callback and the phone number for one sign-in.
package com.digits.sdk.android;

public class DigitsAuthConfig {
    AuthCallback callback;
    String phoneNumber;

    public static class Builder {
        private final DigitsAuthConfig config = new DigitsAuthConfig();

        public Builder withThemeResId(int themeResId) { return this; }

        public Builder withPhoneNumber(String phoneNumber) { config.phoneNumber = phoneNumber; return this; }

        public Builder withAuthCallBack(AuthCallback callback) { config.callback = callback; return this; }

        public DigitsAuthConfig build() { return config; }
    }
}

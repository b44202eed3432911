// Stand-in for Digits (Fabric phone sign-in, not served by any registry): authenticate verifies at once, as for a person who confirms the number given.
package com.digits.sdk.android;

import io.fabric.sdk.android.Kit;

public class Digits extends Kit {
    private static final SessionManager SESSIONS = new SessionManager();

    public static void authenticate(DigitsAuthConfig config) {
        config.callback.success(new DigitsSession(), config.phoneNumber);
    }

    public static SessionManager getSessionManager() { return SESSIONS; }
}

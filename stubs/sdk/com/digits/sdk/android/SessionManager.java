// Stand-in for Digits (Fabric phone sign-in, not served by any registry): keeps no session, so there is none to clear.
package com.digits.sdk.android;

public class SessionManager {
    public void clearActiveSession() {}
}

// Stand-in for Crashlytics Answers (not served by any registry): a Login event that goes nowhere.
package com.crashlytics.android.answers;

public class LoginEvent {
    public LoginEvent putMethod(String method) { return this; }
}

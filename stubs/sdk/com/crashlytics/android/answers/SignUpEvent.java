// Stand-in for Crashlytics Answers (not served by any registry): a SignUp event that goes nowhere.
package com.crashlytics.android.answers;

public class SignUpEvent {
    public SignUpEvent putMethod(String method) { return this; }
}

// Stand-in for Crashlytics Answers (not served by any registry): logs nothing anywhere.
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() { return INSTANCE; }

    public void logLogin(LoginEvent event) {}

    public void logSignUp(SignUpEvent event) {}
}

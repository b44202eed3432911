package com.EvmeVan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The start command (`mvn -q test -Dtest=Start`, not part of the test run): runs the app from the manifest's
 * launcher activity against the backend replacement, signs a new user up and goes through onboarding as a
 * user would, and prints each screen the app opens (activity and visible texts) with a screenshot in
 * target/screens/. Google Play's billing service is the stand-in TestLtgApp installs before the app starts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestBase {

    private int screens;

    @Test
    public void start() throws Exception {
        show(launch());
        clickCalling(show(next()), "register");
        show(signUp(show(next()), "ada@mail.example", this::show));
        clickCalling(show(next()), "startOnboarding");
        show(finishOnboarding(next(), this::show));
    }

    /** Prints the screen's activity and visible texts, and writes its screenshot. */
    private Activity show(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = activity.getWindow().getDecorView();
        File file = screenshot(root, String.format("%02d-%s", ++screens, activity.getClass().getSimpleName()));
        System.out.println("\n== " + screens + ". " + activity.getClass().getName() + "  [" + file + "]");
        printTexts(root);
        return activity;
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.toString().trim().length() > 0) System.out.println("   " + shown.toString().trim().replace('\n', ' '));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            printTexts(((ViewGroup) view).getChildAt(i));
    }
}

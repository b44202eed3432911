/*
 * Shows the onboarding welcome layout, and when startOnboarding is called with a view, opens the
 * user info steps with a slide animation.
 */
package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;

public class OnBoardingMainActivity extends LtgActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_main);
    }

    public void startOnboarding(View source) {
        Intent i = new Intent(OnBoardingMainActivity.this, OnBoardingUserInfoActivity.class);
        startActivity(i);

        // This must come right after startActivity so that the new screen enters with these slide
        // animations instead of the default ones.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected boolean showInAppMessage() {
        return false;
    }
}

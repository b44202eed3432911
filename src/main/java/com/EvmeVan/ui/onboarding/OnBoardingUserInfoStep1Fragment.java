/*
 * Sets up the taken-before question step with its icon, its text and visible yes and no buttons.
 * It stores no answer itself. Its only other work is sending its screen analytics event when the
 * activity selects its page.
 */
package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;

public class OnBoardingUserInfoStep1Fragment extends OnBoardingUserInfoFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ImageView topIcon = (ImageView) view.findViewById(R.id.top_icon);
        TextView question1 = (TextView) view.findViewById(R.id.question1);
        question1.setText(getString(R.string.onboarding_userinfo_text_1));

        topIcon.setImageResource(R.drawable.taken_test_before);

        // Show buttons
        view.findViewById(R.id.yes_button).setVisibility(View.VISIBLE);
        view.findViewById(R.id.no_button).setVisibility(View.VISIBLE);

        onPageSelected(view);
    }

    public void onPageSelected(View view)
    {
        // None
    }

    public void sendAnalyticsEvents()
    {
        // Unlike the later steps, this sends without checking that the fragment is attached.
        new AnalyticsEvent("Taken Test before screen").send();
    }
}

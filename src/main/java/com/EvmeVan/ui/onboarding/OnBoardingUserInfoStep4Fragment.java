/*
 * Shows the onboarding page that asks how certain the user is about schools. It offers three
 * answer buttons, and each one stores a certainty on the shared user, records it as an analytics
 * profile attribute and moves on through the base class's goToNextStep. The base onViewCreated
 * runs first, then this page sets its own icon and question text and reveals the answer group.
 */
package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;

public class OnBoardingUserInfoStep4Fragment extends OnBoardingUserInfoFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((ImageView)view.findViewById(R.id.top_icon)).setImageResource(R.drawable.ic_onboarding_pick_school);

        ((TextView)view.findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_5));

        // Reveals the group that holds the three answer buttons wired below.
        view.findViewById(R.id.schools_button).setVisibility(View.VISIBLE);

        view.findViewById(R.id.schools_yes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectCertainty(User.Certainty.YES);
            }
        });

        view.findViewById(R.id.schools_idea).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectCertainty(User.Certainty.HAVE_SOME_IDEA);
            }
        });

        view.findViewById(R.id.schools_no).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectCertainty(User.Certainty.NO);
            }
        });
    }

    private void selectCertainty(User.Certainty certainty)
    {
        // The enum's ordinal is stored, not the enum itself, so reordering the User.Certainty
        // constants would change what stored values mean.
        User.singleton.get().schools_and_score_certainty.set(certainty.ordinal());

        // Any certainty other than NO and YES falls through to "Some Idea", and here only
        // HAVE_SOME_IDEA reaches that branch.
        String eventValue = certainty == User.Certainty.NO ? "No" : (certainty == User.Certainty.YES ? "Yes" : "Some Idea");
        new AnalyticsEvent("OnBoarding").setProfileAttribute("Which School", eventValue);

        // Advances only after the value is stored and reported, so the answer is saved before the
        // page changes.
        goToNextStep();
    }

    @Override
    public void sendAnalyticsEvents()
    {
        new AnalyticsEvent("Which Schools Screen")
                .send();
    }

    @Override
    public void onPageSelected(View view)
    {
        // Not necessary here
    }
}

package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.db.user.UserTest;

/**
 * Base of the onboarding steps. Every step shares one layout in which all the step views start
 * hidden; each step shows and fills the ones it asks with. The next button moves the hosting
 * OnBoardingUserInfoActivity to the next step.
 */
public abstract class OnBoardingUserInfoFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_on_boarding_user_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToNextStep();
            }
        });
    }

    /**
     * The user's Real test, shared by all the steps through the activity.
     */
    protected UserTest getUserTest()
    {
        return ((OnBoardingUserInfoActivity) getActivity()).getUserTest();
    }

    protected void goToNextStep()
    {
        ((OnBoardingUserInfoActivity) getActivity()).goToNextStep();
    }

    /**
     * Called by the activity each time this step becomes the current page.
     */
    public abstract void onPageSelected(View view);

    public abstract void sendAnalyticsEvents();
}

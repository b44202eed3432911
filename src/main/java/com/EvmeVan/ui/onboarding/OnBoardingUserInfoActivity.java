/*
 * Runs onboarding as a pager of question steps that cannot be swiped, then saves the answers and
 * opens the dashboard. initPagesCarousel builds the step list once from resource flags, then
 * creates the progress dots and the adapter, and selects the first page. After that, each page
 * change goes through setPage, which lets the step fragment send analytics and recolors the dots.
 * Page changes come from goToNextStep, onBackPressed and the taken-before handlers. The step
 * fragments edit one UserTest cached by getUserTest. saveResults stores it together with the User
 * record, either when the last step finishes or when back is pressed on the first step.
 */
package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class OnBoardingUserInfoActivity extends LtgActivity
{
    /**
     * Enum constants are static, so each step keeps one fragment instance for as long as the class
     * is loaded. The adapter hands out that same instance, and the activity can call it directly
     * through the constant. After a recreate the pager shows the fragments the fragment manager
     * restored, so onAttachFragment puts those in place of the old ones.
     */
    private enum UserInfoStep
    {
        TAKEN_TEST_BEFORE_STEP (new OnBoardingUserInfoStep1Fragment()),
        SCORES_STEP (new OnBoardingUserInfoStep2Fragment()),
        SCORES_PREVIOUS_STEP (new OnBoardingUserInfoStep5Fragment()),
        SCORES_TARGET_STEP (new OnBoardingUserInfoStep6Fragment()),
        DATE_STEP (new OnBoardingUserInfoStep3Fragment()),
        SCHOOLS_STEP (new OnBoardingUserInfoStep4Fragment()),
        PICK_SCHOOL_STEP (new OnBoardingUserInfoStep7Fragment()),
        ENROLLMENT_DATE_STEP (new OnBoardingUserInfoStep8Fragment());

        /**
         * onAttachFragment replaces this with the instance that the fragment manager attaches.
         */
        OnBoardingUserInfoFragment fragment;

        UserInfoStep(OnBoardingUserInfoFragment fragment)
        {
            this.fragment = fragment;
        }
    }

    /**
     * Holds the steps in display order, and each index equals its pager position, so getItem,
     * getCount, setPage and the dot count all read this list; initPagesCarousel fills it.
     */
    private ArrayList<UserInfoStep> userInfoSteps = new ArrayList<>();
    /**
     * getUserTest caches this on its first call, and saveResults writes this field directly.
     */
    private UserTest userTest;

    public UserTest getUserTest()
    {
        // The test is loaded lazily, so every caller shares one instance and edits made on one
        // step are seen by the others and by saveResults.
        if (userTest == null)
        {
            userTest = UserTest.table.getBy(UserTest.TestType.Real, 1);

            // With a list present, a null result and an empty result both count as having no category info.
            if ((LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_score_categories_show)) && userTest.userCategoryInfoList != null && (userTest.userCategoryInfoList.getAll() == null || userTest.userCategoryInfoList.getAll().size() <= 0))
            {
                // Loads every category info row and gives each a new 30-character uuid, made from
                // a random UUID without dashes and cut to 30 characters. It then attaches the rows
                // to the test and saves both the rows and the test.
                List<UserCategoryInfo> userCategoryInfoList = UserCategoryInfo.table.getWithFilterAndOrder("select * from "+ UserCategoryInfo.table, null);

                for (UserCategoryInfo userCategoryInfo : userCategoryInfoList)
                {
                    userCategoryInfo.uuid.set(UUID.randomUUID().toString().replace("-", "").substring(0,30));

                }
                userTest.userCategoryInfoList.setAllElements(userCategoryInfoList);

                UserCategoryInfo.table.addAll(userCategoryInfoList, true);

                UserTest.table.addAll(Collections.singleton(userTest), true);
            }
        }
        return userTest;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_boarding_user_info);

        initPagesCarousel();
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        for (UserInfoStep step : UserInfoStep.values())
        {
            // The match is by exact class, and every step uses a different fragment class, so at
            // most one step takes the restored instance.
            if (step.fragment.getClass() == fragment.getClass())
            {
                step.fragment = (OnBoardingUserInfoFragment) fragment;
            }
        }
    }

    private void initPagesCarousel()
    {
        final boolean isScoresStep = true;

        Date firstTestDate = Util.parseDate(getString(R.string.ltg_property_first_test_date), true);
        Date now = new Date();
        boolean ltgShowTotalScore = getResources().getBoolean(R.bool.ltg_property_show_total_score);
        final boolean showCategoriesTargetStep = !ltgShowTotalScore;
        // The taken-before question is added only when its resource flag is on and the configured
        // first test date has already passed.
        final boolean isTakenTestBeforeStep = getResources().getBoolean(R.bool.ltg_property_onboarding_taken_before_step) && firstTestDate.before(now);
        boolean isSchoolsStep = false;
        if (isTakenTestBeforeStep)
        {
            userInfoSteps.add(UserInfoStep.TAKEN_TEST_BEFORE_STEP);
        }
        if (isScoresStep)
        {
            // Exactly one score step is added: SCORES_TARGET_STEP when total score display is off,
            // SCORES_STEP when it is on. For example, with the flag on, a past first test date and
            // the total score off, the pages are TAKEN_TEST_BEFORE, SCORES_TARGET, DATE,
            // PICK_SCHOOL and ENROLLMENT_DATE, which gives five pages and five dots.
            if (showCategoriesTargetStep)
            {
                userInfoSteps.add(UserInfoStep.SCORES_TARGET_STEP);
            }
            else
            {
                userInfoSteps.add(UserInfoStep.SCORES_STEP);
            }
        }
        userInfoSteps.add(UserInfoStep.DATE_STEP);
        if (isSchoolsStep)
        {
            userInfoSteps.add(UserInfoStep.SCHOOLS_STEP);
        }
        userInfoSteps.add(UserInfoStep.PICK_SCHOOL_STEP);
        userInfoSteps.add(UserInfoStep.ENROLLMENT_DATE_STEP);

        // This creates one dot per step, and it must run before setPage(0) so that there are dots
        // to color.
        initProgressPoints(userInfoSteps.size());

        LtgViewPager pagesCarousel = (LtgViewPager) findViewById(R.id.pages_carousel);
        pagesCarousel.setScrollDuration(300);
        // Swiping is off, so pages change only through the setCurrentItem calls in this class.
        pagesCarousel.setPagingEnabled(false);
        // A limit equal to the step count keeps every page alive at once, so each step fragment
        // keeps its view and state while the user moves back and forth.
        pagesCarousel.setOffscreenPageLimit(userInfoSteps.size());

        initAdapter();


        pagesCarousel.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position)
            {
               setPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // The page change listener does not fire for the starting page, so the first step is
        // selected here by hand.
        setPage(0);
    }

    private void initAdapter()
    {
        LtgViewPager pagesCarousel = (LtgViewPager) findViewById(R.id.pages_carousel);

        FragmentStatePagerAdapter carouselPagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager())
        {
            @Override
            public Fragment getItem(int position)
            {
                // This returns the shared enum fragment instead of creating a new one, so the
                // activity and the pager act on the same instance.
                return userInfoSteps.get(position).fragment;
            }

            @Override
            public int getItemPosition(Object object)
            {
                // POSITION_NONE makes the pager treat every page as changed whenever the adapter
                // is notified, so the pages are rebuilt through getItem.
                return PagerAdapter.POSITION_NONE;
            }

            @Override
            public int getCount()
            {
                return userInfoSteps.size();
            }
        };

        pagesCarousel.setAdapter(carouselPagerAdapter);
    }

    private void initProgressPoints(int count)
    {
        LinearLayout progressPoints = (LinearLayout) findViewById(R.id.progress_points);

        // Clearing first lets the taken-before handlers call this again without doubling the dots.
        if(progressPoints.getChildCount() > 0)
        {
            progressPoints.removeAllViewsInLayout();
        }

        for (int j = 0; j < count; j++)
        {
            FrameLayout newPoint = new FrameLayout(this);
            Drawable drawable = getResources().getDrawable(R.drawable.progress_onboarding_circle);
            newPoint.setBackground(drawable);
            // Each dot is a 10dp square, and every dot after the first gets a 20dp left margin.
            int pointSize = Util.convertToPixels(10.0f);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pointSize, pointSize);
            if (j > 0)
            {
                layoutParams.leftMargin = pointSize * 2;
            }

            newPoint.setLayoutParams(layoutParams);

            progressPoints.addView(newPoint);
        }
    }

    private void setPage(int position)
    {
        OnBoardingUserInfoFragment fragment = userInfoSteps.get(position).fragment;

        fragment.sendAnalyticsEvents();
        fragment.onPageSelected(fragment.getView());

        LinearLayout progressPoints = (LinearLayout) findViewById(R.id.progress_points);
        for (int k = 0; k < progressPoints.getChildCount(); k++)
        {
            FrameLayout progressPoint = (FrameLayout) progressPoints.getChildAt(k);

            // Dots up to and including the current page are highlighted. For example, with five
            // steps at position 1, dots 0 and 1 are highlighted and dots 2 to 4 are dimmed.
            if (k <= position)
            {
                Util.changeShapeBackgroundColor(progressPoint, getResources().getColor(R.color.highlight));
            }
            else
            {
                Util.changeShapeBackgroundColor(progressPoint, getResources().getColor(R.color.white_opacity_25));
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        int item = ((LtgViewPager) findViewById(R.id.pages_carousel)).getCurrentItem();
        // Back moves to the previous step. On the first step it saves with onboarding marked not
        // done, then leaves with the reverse slide.
        if (item > 0)
        {
            ((LtgViewPager) findViewById(R.id.pages_carousel)).setCurrentItem(item - 1);
        }
        else
        {
            saveResults(false);

            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    // called from XML
    @SuppressWarnings("unused")
    public void setTakenTestBefore(View source)
    {
        int itemIndex = ((LtgViewPager) findViewById(R.id.pages_carousel)).getCurrentItem() + 1;

        // SCORES_STEP is in the list only when total scores are shown, so only then does a
        // fragment receive the answer.
        if (userInfoSteps.contains(UserInfoStep.SCORES_STEP))
        {
            ((OnBoardingUserInfoStep2Fragment)UserInfoStep.SCORES_STEP.fragment).setTakenTestBefore();
        }
        // Rebuilding resets the dots to the plain drawable. The page change in goToNextStep then
        // fires setPage, which recolors them.
        initProgressPoints(userInfoSteps.size());

        new AnalyticsEvent("OnBoarding").setProfileAttribute("Taken before", "Yes");

        goToNextStep();
    }

    // called from XML
    @SuppressWarnings("unused")
    public void setNoTakenTestBefore(View source)
    {
        if (userInfoSteps.contains(UserInfoStep.SCORES_STEP))
        {
            ((OnBoardingUserInfoStep2Fragment)UserInfoStep.SCORES_STEP.fragment).setNoTakenTestBefore();
        }
        initProgressPoints(userInfoSteps.size());

        new AnalyticsEvent("OnBoarding").setProfileAttribute("Taken before", "No");

        goToNextStep();
    }

    public void goToNextStep()
    {
        int itemIndex = ((LtgViewPager) findViewById(R.id.pages_carousel)).getCurrentItem();
        // While steps remain, this moves to the next page. On the last step it marks onboarding
        // done, saves, refreshes app data and opens the dashboard instead.
        if (itemIndex < userInfoSteps.size() - 1)
        {
            ((LtgViewPager) findViewById(R.id.pages_carousel)).setCurrentItem(itemIndex + 1);
        }
        else
        {
            saveResults(true);
            LtgApp.getInstance().updateUserAppData();

            Intent i = new Intent(OnBoardingUserInfoActivity.this, DashboardActivity.class);
            // CLEAR_TOP removes any activities above an existing dashboard in the task.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(i);
            finish(); //disallow back from landing page
        }
    }

    private void saveResults(boolean isDoneOnBoarding)
    {
        // Stamps the user with the done flag, the UTC creation time and the device id, then saves
        // and flushes the user before the test data is written.
        User user = User.singleton.get();
        user.is_done_onboarding.set(isDoneOnBoarding);
        user.client_creation_date.set(Util.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
        User.singleton.flush();

        // The category infos are saved on their own. The test then gets the same UTC time and
        // device id stamps before it is added and flushed.
        UserCategoryInfo.table.save(userTest.userCategoryInfoList.getAll());

        userTest.clientCreationDate.set(Util.getUtcDate());
        userTest.deviceUuid.set(LtgApp.ANDROID_UID);
        UserTest.table.add(userTest);
        UserTest.table.flush();
    }

    @Override
    protected boolean showInAppMessage()
    {
        return false;
    }
}

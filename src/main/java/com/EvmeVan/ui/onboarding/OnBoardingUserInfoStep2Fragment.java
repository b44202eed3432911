/*
 * Lets the user pick a target score and, after answering that they took the test before, their
 * highest previous score. Both values are written straight into the shared UserTest. The
 * activity's taken-before handlers call setTakenTestBefore or setNoTakenTestBefore, which show or
 * hide the highest-score field and rebuild the pickers. Choosing a highest score rebuilds the
 * target picker, because the highest score sets the target's lower bound and its default. When the
 * view is destroyed, both answers are reported as analytics profile attributes.
 */
package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.score.ScoreManager;
import com.EvmeVan.ui.view.NumberPickerDialog;
import com.EvmeVan.util.Util;

import java.util.Date;

public class OnBoardingUserInfoStep2Fragment extends OnBoardingUserInfoFragment
{
    /**
     * These per-section values are read from resources once, when the class loads. Under
     * summed-category scoring they are multiplied by the category count.
     */
    private static final int DEFAULT_DESIRED_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.section_default_desired_score);
    private static final int DEFAULT_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.section_default_score);
    private static final int MIN_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.section_min_score);
    private static final int MAX_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.section_max_score);
    private static final int OFFSET_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.score_offset);

    /**
     * The activity's taken-before handlers set this, and onDestroyView reports the highest score
     * only when it is true.
     */
    private boolean isTakenTestBefore = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ImageView topIcon = (ImageView) view.findViewById(R.id.top_icon);
        topIcon.setImageResource(R.drawable.desired);

        TextView question2 = (TextView) view.findViewById(R.id.question2);
        question2.setText(getResources().getString(R.string.onboarding_userinfo_text_3));
        view.findViewById(R.id.question2).setVisibility(View.VISIBLE);

        view.findViewById(R.id.desired_score).setVisibility(View.VISIBLE);
        initDesiredScoreSection();

        view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);
    }

    public void setTakenTestBefore()
    {
        Date firstTestDate = Util.parseDate(getString(R.string.ltg_property_first_test_date), true);

        // The highest-score question appears only if the view exists and the first test date has
        // passed. The flag below is set in either case.
        if (getView() != null && firstTestDate.before(new Date()))
        {
            getView().findViewById(R.id.question1).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.highest_score).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_2));
        }

        isTakenTestBefore = true;

        // Both sections need the view, so without it only the flag is recorded.
        if (getView() != null)
        {
            initHighestScoreSection();
            initDesiredScoreSection();
        }
    }

    public void setNoTakenTestBefore()
    {
        if (getView() != null)
        {
            getView().findViewById(R.id.question1).setVisibility(View.GONE);
            getView().findViewById(R.id.highest_score).setVisibility(View.GONE);
        }

        isTakenTestBefore = false;
        // Clearing the previous score makes initDesiredScoreSection fall back to the scaled
        // minimum as its lower bound and to the default score as the base for its default target.
        getUserTest().previousScore.set(null);

        if (getView() != null)
        {
            initDesiredScoreSection();
        }
    }

    public void initHighestScoreSection()
    {
        int factorInt = 1;

        final ScoreManager.TotalScoreType totalScoreType = ScoreManager.getInstance().getTotalScoreType();
        // With summed categories, the per-section limits scale by the category count. For example,
        // a per-section range of 200 to 800 with 3 categories would become 600 to 2400.
        if (totalScoreType == ScoreManager.TotalScoreType.SUM_CATEGORIES)
        {
            factorInt = Category.table.getCount();
        }

        int score;

        if (getUserTest().previousScore.getValue() == null)
        {
            score = DEFAULT_SCORE * factorInt;
        }
        else
        {
            score = getUserTest().previousScore.getValue();
        }

        // Writing the default back means previousScore is non-null after this runs, and that value
        // becomes the lower bound of the target picker.
        getUserTest().previousScore.set(score);

        final EditText editText = (EditText) getView().findViewById(R.id.highest_score);
        editText.setText(String.valueOf(score));

        String title = getResources().getString(R.string.highest_score);

        final NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(title, MIN_SCORE * factorInt, MAX_SCORE * factorInt, score);
        numberPickerDialog.setOffset(OFFSET_SCORE);
        numberPickerDialog.SetOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener()
        {
            @Override
            public void onNumberSet(int number)
            {
                editText.setText(String.valueOf(number));

                getUserTest().previousScore.set(number);

                // Rebuilds the target picker so that its lower bound and its default follow the
                // new highest score.
                initDesiredScoreSection();
            }
        });
        editText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                numberPickerDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
    }

    public void initDesiredScoreSection()
    {
        final EditText editText = (EditText) getView().findViewById(R.id.desired_score);

        int factorInt = 1;

        ScoreManager.TotalScoreType totalScoreType = ScoreManager.getInstance().getTotalScoreType();
        if (totalScoreType == ScoreManager.TotalScoreType.SUM_CATEGORIES)
        {
            factorInt = Category.table.getCount();
        }

        int previousScore;

        // The lower bound of the target picker is the highest score when one is known, and
        // otherwise the scaled minimum.
        if (getUserTest().previousScore.getValue() == null)
        {
            previousScore = MIN_SCORE * factorInt;
        }
        else
        {
            previousScore = getUserTest().previousScore.getValue();
        }

        int maxScore = MAX_SCORE * factorInt;
        int score;

        if (getUserTest().previousScore.getValue() == null)
        {
            score = DEFAULT_SCORE * factorInt;
        }
        else
        {
            score = getUserTest().previousScore.getValue();
        }

        // The default target is the base score plus the scaled gap between the default desired
        // score and the default score, capped at the maximum. For example, with DEFAULT_SCORE 150,
        // DEFAULT_DESIRED_SCORE 160, a factor of 2 and no previous score, the default is 300 + 20
        // = 320.
        int shift = DEFAULT_DESIRED_SCORE - DEFAULT_SCORE;
        score += shift * factorInt;

        if (score > maxScore)
        {
            score = maxScore;
        }

        // A stored target is kept unless it is missing or now below the lower bound. Raising the
        // highest score above the target therefore resets the target to the computed default.
        if (getUserTest().targetScore.getValue() == null || getUserTest().targetScore.getValue() < previousScore)
        {
            getUserTest().targetScore.set(score);
        }
        else
        {
            score = getUserTest().targetScore.getValue();
        }

        editText.setText(String.valueOf(score));

        String title = getResources().getString(R.string.desired_score);
        // The picker opens at the shown target and its range starts at the lower bound, so a
        // target below the highest score cannot be picked.
        final NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(title, previousScore, maxScore, score);
        numberPickerDialog.setOffset(OFFSET_SCORE);
        numberPickerDialog.SetOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener()
        {
            @Override
            public void onNumberSet(int number)
            {
                editText.setText(String.valueOf(number));
                getUserTest().targetScore.set(number);
            }
        });
        editText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                numberPickerDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
    }

    @Override
    protected void goToNextStep()
    {
        super.goToNextStep();
    }

    public void onPageSelected(View view)
    {
        // None
    }

    public void sendAnalyticsEvents()
    {
        // The event is sent only while the fragment is attached to an activity.
        if (isAdded())
        {
            new AnalyticsEvent("Test desired score screen").send();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // The answers are reported when the view is torn down. The highest score is reported only
        // if the user said they took the test before and a score exists.
        if (isTakenTestBefore)
        {
            Integer previousScore = getUserTest().previousScore.getValue();

            if (previousScore != null)
            {
                new AnalyticsEvent("OnBoarding").setProfileAttribute("Highest Score", previousScore);
            }
        }

        new AnalyticsEvent("OnBoarding").setProfileAttribute("Desired Score", getUserTest().targetScore.getValue());
    }
}

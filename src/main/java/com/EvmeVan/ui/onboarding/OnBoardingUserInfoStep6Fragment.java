/*
 * Shows the onboarding page for desired scores, which also works as a standalone screen when it is
 * created with showNext false. For each of the first two category entries, initCategory derives a
 * default target from the previous score and stores it unless an acceptable target already exists.
 * It then shows the value and binds a number picker that overwrites the target. showNext is read
 * from saved state or from the arguments, and onSaveInstanceState writes it back so it survives
 * recreation. On view destruction the target score of every entry is sent as an analytics profile
 * attribute.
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
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.ui.view.NumberPickerDialog;
import com.EvmeVan.util.Util;

import java.util.List;

public class OnBoardingUserInfoStep6Fragment extends OnBoardingUserInfoFragment
{
    /**
     * The same key is used in the creation arguments and in the saved instance state.
     */
    private static final String SHOW_NEXT_ARGUMENT = "show_next";

    /**
     * These are read once, when the class is initialised, so LtgApp.getInstance() must already
     * return an instance with resources by the first use of this class.
     */
    private static final int MIN_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.category_min_score);
    private static final int MAX_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.category_max_score);
    private static final int OFFSET_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.category_score_offset);

    public static OnBoardingUserInfoStep6Fragment newInstance(boolean showNext)
    {
        OnBoardingUserInfoStep6Fragment fragment = new OnBoardingUserInfoStep6Fragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_NEXT_ARGUMENT, showNext);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Consume clicks so they don't reach views underneath
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Saved state takes precedence over the arguments, and the flag defaults to true when
        // neither holds the key.
        boolean showNext = true;
        if (null != savedInstanceState)
            showNext = savedInstanceState.getBoolean(SHOW_NEXT_ARGUMENT, true);
        else if (null != getArguments())
            showNext = getArguments().getBoolean(SHOW_NEXT_ARGUMENT, true);

        ((ImageView)view.findViewById(R.id.top_icon)).setImageResource(R.drawable.desired);

        view.findViewById(R.id.question1).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_3));

        view.findViewById(R.id.question2).setVisibility(View.GONE);

        view.findViewById(R.id.desired_score).setVisibility(View.VISIBLE);

        // With showNext the page shows its next button and leaves filling to onPageSelected.
        // Otherwise it gets a background, extra top padding and filled fields straight away.
        if (showNext)
        {
            view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);
        } else {
            view.setBackgroundResource(R.drawable.background_onboarding);
            view.findViewById(R.id.onboarding_questions_layout).setPadding(0, Util.convertToPixels(60), 0 ,0);
            onPageSelected(view);
        }

        // The title is set only when the activity returns a framework action bar.
        if (null != getActivity().getActionBar()) {
            getActivity().getActionBar().setTitle(getString(R.string.desired_score));
        }
    }

    public void initCategory(final UserCategoryInfo token,
                             final EditText editText,
                             final TextView questiontitle)
    {
        final Category category = token.category.get();

        // The default desired score is the previous score raised by the gap
        // between the default desired score and the default score
        int desiredTotal = getResources().getInteger(R.integer.category_default_desired_score);
        int currentTotal = getResources().getInteger(R.integer.category_default_score);

        int minForCategory = getResources().getInteger(R.integer.category_min_score);
        // A missing previous score counts as the category minimum for the default calculation.
        int previousScore = token.previous_score.getValue() != null ? token.previous_score.getValue().intValue() : minForCategory;
        int maxForCategory = LtgApp.getInstance().getResources().getInteger(R.integer.category_max_score);

        // Example: with a default desired score of 160, a default score of 150 and a previous
        // score of 165, the change is 10 and the default is 175, which the cap below lowers to a
        // maximum of 170.
        int desiredChange = desiredTotal - currentTotal;
        int defaultDesiredScore = previousScore + desiredChange;

        // Cap the default desired score at the category maximum
        if (defaultDesiredScore > maxForCategory)
            defaultDesiredScore = maxForCategory;

        // Keep an existing target score unless it is below the previous score
        if (token.target_score.getValue() == null || token.target_score.getValue().intValue() < previousScore)
        {
            // A target equal to the previous score is kept. A replacement is written at once with
            // the device id and timestamp, so simply showing the page can change the entry.
            token.target_score.set(defaultDesiredScore);
            token.device_uuid.set(LtgApp.ANDROID_UID);
            token.client_creation_date.set(Util.getUtcDate());
        } else {
            // The kept target becomes both the displayed value and the picker's starting value.
            defaultDesiredScore = token.target_score.getValue().intValue();
        }

        editText.setVisibility(View.VISIBLE);
        editText.setText(String.valueOf(defaultDesiredScore));

        questiontitle.setVisibility(View.VISIBLE);
        questiontitle.setText(category.title.getValue());

        String dialogTitle = getResources().getString(R.string.desired_score);

        // The picker range comes from the static constants, which read the same resource ids as
        // the bounds used above.
        final NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(dialogTitle, MIN_SCORE, MAX_SCORE, defaultDesiredScore);
        numberPickerDialog.setOffset(OFFSET_SCORE);
        numberPickerDialog.SetOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener()
        {
            @Override
            public void onNumberSet(int selectedValue)
            {
                editText.setText(String.valueOf(selectedValue));
                // A picked value replaces the target even if it is below the previous score. The
                // floor check above applies only when the fields are filled.
                token.target_score.set(selectedValue);
                token.device_uuid.set(LtgApp.ANDROID_UID);
                token.client_creation_date.set(Util.getUtcDate());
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
    public void onPageSelected(View view)
    {
        // At least two entries are required. Index 0 fills highest_score and question1Title, and
        // index 1 fills desired_score and question2Title.
        List<UserCategoryInfo> tokens = getUserTest().userCategoryInfoList.getAll();
        initCategory(tokens.get(0), (EditText) getView().findViewById(R.id.highest_score), (TextView) getView().findViewById(R.id.question1Title));
        initCategory(tokens.get(1), (EditText) getView().findViewById(R.id.desired_score), (TextView) getView().findViewById(R.id.question2Title));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Without arguments nothing is saved, and on restore the flag falls back to true.
        if (null != getArguments())
            outState.putBoolean(SHOW_NEXT_ARGUMENT, getArguments().getBoolean(SHOW_NEXT_ARGUMENT, true));
    }

    @Override
    public void sendAnalyticsEvents()
    {
        if (isAdded()) {
            new AnalyticsEvent("Test desired score screen")
                    .send();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Send score info each time the fragment is dismissed
        for (UserCategoryInfo token : getUserTest().userCategoryInfoList.getAll())
        {
            // Covers every entry, including any beyond the first two that initCategory never
            // fills, so their targets may be sent as null.
            new AnalyticsEvent("OnBoarding")
                    .setProfileAttribute("Desired Score - " + token.category.get().title.getValue(), token.target_score.getValue());
        }
    }
}

/*
 * Shows the onboarding page for the user's highest previous scores, with one field for each of the
 * first two category entries of the user's test. onViewCreated shapes the shared layout and then
 * calls onPageSelected, which fetches the entries and passes each one to initCategory with its
 * field and title view. Each field opens a number picker, and the chosen value is written back to
 * the entry together with the device id and a UTC timestamp. When the view is destroyed, the
 * previous score of every entry is sent as an analytics profile attribute.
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

public class OnBoardingUserInfoStep5Fragment extends OnBoardingUserInfoFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((ImageView)view.findViewById(R.id.top_icon)).setImageResource(R.drawable.desired);

        view.findViewById(R.id.question1).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_2));

        // question2 is hidden, but desired_score is shown so that it can serve as the second
        // category's score field.
        view.findViewById(R.id.question2).setVisibility(View.GONE);

        view.findViewById(R.id.desired_score).setVisibility(View.VISIBLE);

        view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);

        // Fills the fields at once. onPageSelected ignores its argument and reads the views
        // through getView().
        onPageSelected(view);
    }

    public void initCategory(final UserCategoryInfo token,
                             final EditText editText,
                             final TextView questiontitle)
    {
        final Category category = token.category.get();

        // A null previous score leaves the field empty and starts the picker at MIN_SCORE.
        // Otherwise both the field and the picker start at that score.
        Integer defaultScore = token.previous_score.getValue();

        editText.setVisibility(View.VISIBLE);
        editText.setText(defaultScore == null ? "" : String.valueOf(defaultScore));

        questiontitle.setVisibility(View.VISIBLE);
        questiontitle.setText(category.title.getValue());

        String dialogTitle = getResources().getString(R.string.highest_score);

        final int MIN_SCORE = getResources().getInteger(R.integer.category_min_score);
        final int MAX_SCORE = getResources().getInteger(R.integer.category_max_score);
        final int OFFSET_SCORE = getResources().getInteger(R.integer.category_score_offset);

        // The three resource integers configure the picker. The offset is handed to
        // NumberPickerDialog, which decides how to apply it.
        final NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(dialogTitle, MIN_SCORE, MAX_SCORE, defaultScore == null ? MIN_SCORE : defaultScore);
        numberPickerDialog.setOffset(OFFSET_SCORE);
        numberPickerDialog.SetOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener()
        {
            @Override
            public void onNumberSet(int selectedValue)
            {
                // Each pick updates the visible text and the entry, and stamps the device id and
                // the current UTC date every time.
                editText.setText(String.valueOf(selectedValue));
                token.previous_score.set(selectedValue);
                token.device_uuid.set(LtgApp.ANDROID_UID);
                token.client_creation_date.set(Util.getUtcDate());
            }
        });

        editText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every tap shows the same dialog instance, which is built once for each
                // initCategory call.
                numberPickerDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
    }

    @Override
    public void onPageSelected(View view)
    {
        try
        {
            // Index 0 maps to highest_score and question1Title, and index 1 to desired_score and
            // question2Title. With fewer than two entries the exception is swallowed, so the first
            // category can end up filled while the second is not.
            List<UserCategoryInfo> tokens = getUserTest().userCategoryInfoList.getAll();
            initCategory(tokens.get(0), (EditText) getView().findViewById(R.id.highest_score), (TextView) getView().findViewById(R.id.question1Title));
            initCategory(tokens.get(1), (EditText) getView().findViewById(R.id.desired_score), (TextView) getView().findViewById(R.id.question2Title));
        }
        catch (Exception ignored) { }
    }

    @Override
    public void sendAnalyticsEvents()
    {
        // Skips the event when the fragment is not attached to an activity.
        if (isAdded())
        {
            new AnalyticsEvent("Test highest score screen")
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
            // Runs for every entry, not only the first two, and the score sent is null when none
            // was ever picked.
            new AnalyticsEvent("OnBoarding")
                    .setProfileAttribute("Highest Score - " + token.category.get().title.getValue(), token.previous_score.getValue());
        }
    }
}

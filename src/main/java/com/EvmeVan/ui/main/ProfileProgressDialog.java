/*
 * Builds a popup that shows how far the user's profile is filled in, with one line per remaining
 * task (top schools, school matcher) under a title. The constructor hides a task's line when its
 * resource flag is off and fills each line from UserProfileProgress. update then hides finished
 * tasks, and at a progress of 100 it reuses the top-schools line for a completed message.
 * newInstance records the anchor view that toggleVisibility shows the popup against.
 */
package com.EvmeVan.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.user.User;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.SelectorDialog;

public class ProfileProgressDialog extends SelectorDialog {
    private View anchorView;
    private TextView topSchools, schoolMatcher, title;

    public ProfileProgressDialog(Context context) {
        super(context);

        View view = dialog.getContentView();
        topSchools = (TextView) view.findViewById(R.id.profile_progress_top_schools);
        schoolMatcher = (TextView) view.findViewById(R.id.profile_progress_school_matcher);
        title = (TextView) view.findViewById(R.id.title);

        if (!context.getResources().getBoolean(R.bool.ltg_property_school_matcher))
            schoolMatcher.setVisibility(View.GONE);
        if (!context.getResources().getBoolean(R.bool.ltg_property_top_schools))
            topSchools.setVisibility(View.GONE);

        // The format arguments are each task's maximum progress, not the user's current progress.
        topSchools.setText(context.getString(R.string.profile_progress_top_schools, UserProfileProgress.getInstance().getTopSchoolMaxProgress()));
        schoolMatcher.setText(context.getString(R.string.profile_progress_school_matcher, UserProfileProgress.getInstance().getSchoolMatcherMaxProgress()));

        update();

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow() {
                darkForground();
            }
        });
    }

    public static ProfileProgressDialog newInstance(View anchorView) {
        ProfileProgressDialog dialog = new ProfileProgressDialog(anchorView.getContext());

        dialog.anchorView = anchorView;
        return dialog;
    }

    /**
     * This runs only from the constructor, so a dialog reflects progress as it was when the dialog
     * was created.
     */
    private void update() {
        if (UserProfileProgress.getInstance().isCompletedTopSchool())
            topSchools.setVisibility(View.GONE);
        if (UserProfileProgress.getInstance().isCompletedSchoolMatcher()) {
            // A finished school matcher stays visible until the user also has a phone number.
            if (User.singleton.get().phone_number.getValue() != null) {
                schoolMatcher.setVisibility(View.GONE);
            }
        }

        if (UserProfileProgress.getInstance().getProgress() == 100) {
            // This runs after the hiding above, so the top-schools line reappears with the
            // completed text even when its flag or completion hid it.
            topSchools.setText(R.string.profile_completed);
            topSchools.setVisibility(View.VISIBLE);
            title.setText(R.string.congratulations);
        }
    }

    @Override
    protected View createRootView() {
        return LayoutInflater.from(context).inflate(R.layout.dialog_profile_progress, null);
    }

    /**
     * Needs the anchor set by newInstance; a dialog built with the public constructor has none.
     */
    public void toggleVisibility() {
        if (isShowing())
            dismiss();
        else
            show(anchorView, 0);
    }


}

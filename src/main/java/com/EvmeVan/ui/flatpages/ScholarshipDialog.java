/*
 * Runs a monthly scholarship flow inside the phone-capture dialog it extends, reusing that
 * dialog's inputs, subtitles and submit button. onViewCreated works out the current scholarship
 * period from the UTC date and shows one of four screens: already taken, go to the school matcher,
 * congratulations, or phone and address entry. onResume moves the user on after returning from
 * SchoolMatcherActivity, and showCongratulationView records the period in LocalStorage and posts
 * ScholarshipStatusChange on EventBus. onPause and onResume work as a pair to detect a share
 * started from the invite button, and onDismiss reports users who finished the matcher but left
 * without a phone number and address.
 */
package com.EvmeVan.ui.flatpages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserActionActivity;
import com.EvmeVan.ui.schools.recommendationtool.PhoneNumberManager;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.Util;
import com.appsflyer.AppsFlyerLib;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class ScholarshipDialog extends GetPhoneDialog {
    /**
     * Set when the user is sent to SchoolMatcherActivity, so onResume advances the flow only when
     * returning from that screen, not on every resume.
     */
    private boolean goToSchoolMatcher;
    /**
     * One-based month (Calendar.MONTH + 1) of the period being claimed; with scholarshipYear it is
     * compared against the stored "month-year" and written back on completion.
     */
    private int scholarshipMonth;
    /**
     * English full month name of the period's first month, used only in the rules text.
     */
    private String startScholarshipMonth;
    private int startScholarshipYear;
    private int scholarshipYear;
    /**
     * Set by an invite click and read in the following onPause; onPause and onResume clear it so
     * only a pause that directly follows a click counts as a share.
     */
    private boolean isShareButtonClicked;
    /**
     * Set in onPause when a share was counted, so the next onResume knows whether it may show the
     * sharing toast.
     */
    private boolean isUserShareTheApp;
    /**
     * True only when the counted share was the user's first; onResume shows the extra-points toast
     * once and then clears it.
     */
    private boolean isFirstSharing;
    /**
     * Mixpanel tweaks with string-resource defaults; they are static, so LtgApp.getInstance() must
     * already return the app when this class is first loaded.
     */
    private static final Tweak<Integer> designTweak = MixpanelAPI.intTweak("sclr_dsn", 1);
    private static final Tweak<String> text1Tweak = MixpanelAPI.stringTweak("sclr_text1", LtgApp.getInstance().getString(R.string.scholarship_title));
    private static final Tweak<String> text2Tweak = MixpanelAPI.stringTweak("sclr_text2", LtgApp.getInstance().getString(R.string.scholarship_subtitle_school_mather));
    private static final Tweak<String> text3Tweak = MixpanelAPI.stringTweak("sclr_text3", LtgApp.getInstance().getString(R.string.scholarship_subtitle_phone));

    /**
     * The listener is kept in a field rather than in the arguments, which are an empty Bundle.
     */
    public static ScholarshipDialog newInstance(DialogInterface.OnDismissListener onDismissListener) {
        ScholarshipDialog phoneDialog = new ScholarshipDialog();
        phoneDialog.onDismissListener = onDismissListener;
        Bundle args = new Bundle();
        phoneDialog.setArguments(args);
        return phoneDialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getPhoneSubtitle.setText(text1Tweak.get());
        // The parent layout's margins are changed in code, so these views must have
        // MarginLayoutParams or the casts fail.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getPhoneSubtitle.getLayoutParams();
        params.topMargin = Util.convertToPixels(40);
        getPhoneSubtitle.setLayoutParams(params);
        getPhoneSubtitle.setTypeface(null, Typeface.BOLD);

        getPhoneSubtitle2.setTextSize(20);
        params = (ViewGroup.MarginLayoutParams) getPhoneSubtitle2.getLayoutParams();
        params.topMargin = Util.convertToPixels(20);
        getPhoneSubtitle2.setLayoutParams(params);
        getPhoneSubtitle2.setTextSize(18);

        params = (ViewGroup.MarginLayoutParams) getPhoneCountryCode.getLayoutParams();
        params.topMargin = Util.convertToPixels(10);
        getPhoneCountryCode.setLayoutParams(params);

        // On day 26 or later the period runs from this month to next month, otherwise from last
        // month to this one. On day 27 of December the start is December of this year and
        // scholarshipMonth is 1 of the next year, because Calendar.add rolls the year. On day 10
        // of January scholarshipMonth is 1 and the start is December of the previous year.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        if (today >= 26) {
            startScholarshipMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
            startScholarshipYear = calendar.get(Calendar.YEAR);
            // next month
            calendar.add(Calendar.MONTH, 1);
            scholarshipMonth = calendar.get(Calendar.MONTH) + 1;
            scholarshipYear = calendar.get(Calendar.YEAR);
        } else {
            scholarshipMonth = calendar.get(Calendar.MONTH) + 1;
            scholarshipYear = calendar.get(Calendar.YEAR);
            // previous month
            calendar.add(Calendar.MONTH, -1);
            startScholarshipMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
            startScholarshipYear = calendar.get(Calendar.YEAR);
        }

        // The parent's dontShow view is reused as a link that opens the scholarship rules.
        dontShow.setText(getString(R.string.scholarship_rules));
        dontShow.setTextColor(ContextCompat.getColor(getContext(), R.color.sky));
        dontShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a white full-size frame with a centered spinner and a WebView on top of
                // it; the WebView is added last, so it draws over the spinner.
                FrameLayout layout = new FrameLayout(getActivity());
                layout.setBackgroundColor(Color.WHITE);
                layout.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                int padding = Util.convertToPixels(20);
                layout.setPadding(0, padding, 0, 0);

                ProgressBar progressBar = new ProgressBar(getActivity());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                progressBar.setPadding(padding, padding, padding, padding);
                params.gravity = Gravity.CENTER;
                progressBar.setLayoutParams(params);
                layout.addView(progressBar);

                // The format arguments are, in order: start month name, start year, end month
                // number and end year, all taken from the period computed above.
                String data = getString(R.string.scholarship_rules_text, startScholarshipMonth, startScholarshipYear, scholarshipMonth, scholarshipYear);

                WebView webView = new WebView(getActivity());
                webView.setBackgroundColor(Color.WHITE);
                webView.getSettings().setDefaultTextEncodingName("UTF-8");
                // The charset goes in the MIME type so that non-ASCII rule text decodes correctly;
                // a null encoding means the data is not read as base64.
                webView.loadData(data, "text/html; charset=utf-8", null);
                webView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                layout.addView(webView);

                new AlertDialog.Builder(getContext())
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
        dontShow.setVisibility(View.VISIBLE);

        // The stored value has the form "month-year". The local variables shadow the fields, and a
        // missing value leaves both at zero, which never matches because the current month is at
        // least 1.
        String date = LocalStorage.getInstance().get("scholarship_taken_date");
        int scholarshipMonth = 0;
        if (!TextUtils.isEmpty(date)) {
            scholarshipMonth = Integer.parseInt(date.split("-")[0]);
        }
        int scholarshipYear = 0;
        if (!TextUtils.isEmpty(date)) {
            scholarshipYear = Integer.parseInt(date.split("-")[1]);
        }
        // The period counts as taken only if the stored month and year both equal the current
        // period, so a new period reopens the flow.
        boolean isScholarshipAlreadyTaken = false;
        if (scholarshipMonth != 0 && scholarshipYear != 0 && scholarshipMonth == this.scholarshipMonth && scholarshipYear == this.scholarshipYear) {
            isScholarshipAlreadyTaken = true;
        }
        // Order matters: the already-taken check comes first, then the school matcher, and the
        // phone form is shown only once the matcher is complete.
        if (isScholarshipAlreadyTaken) {
            getPhoneSubtitle.setText(LtgApp.getInstance().getString(R.string.scholarship_title_already_taken));
            getPhoneAddress.setVisibility(View.GONE);
            getPhoneZip.setVisibility(View.GONE);
            getPhoneCountryCode.setVisibility(View.GONE);
            getPhonePhone.setVisibility(View.GONE);
            getPhoneSubtitle2.setText(getString(R.string.scholarship_subtitle_already_taken));
            submitButton.setText(getString(R.string.scholarship_button_invite));

            // The flag is set before sharing so that onPause, fired when the share screen covers
            // the activity, can count the share.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isShareButtonClicked = true;
                    UserInfo.getInstance().shareTheApp(getActivity());
                }
            });
        } else if (!UserProfileProgress.getInstance().isCompletedSchoolMatcher()) {
            // need to do School Matcher
            getPhoneSubtitle2.setText(text2Tweak.get());
            submitButton.setText(getString(R.string.scholarship_button_school_matcher));
            getPhoneAddress.setVisibility(View.GONE);
            getPhoneZip.setVisibility(View.GONE);
            getPhoneCountryCode.setVisibility(View.GONE);
            getPhonePhone.setVisibility(View.GONE);
            // The flow resumes in onResume once the matcher reports completion.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), SchoolMatcherActivity.class));
                    goToSchoolMatcher = true;
                }
            });
            new AnalyticsEvent("Scholarship")
                    .set("Route", "SM", false)
                    .send();
        } else if (!TextUtils.isEmpty(User.singleton.get().phone_number.getValue())
                && !TextUtils.isEmpty(User.singleton.get().address.getValue())) {
            // All done, congrats
            showCongratulationView(false);
        } else {
            // need to submit Phone and Address
            showPhoneNumberDialogContent();
            new AnalyticsEvent("Scholarship")
                    .set("Route", "Phone", false)
                    .send();
        }
    }

    /**
     * Shows the four inputs and makes the button save them through the parent's
     * phoneNumberManager. On success the congratulation view fades in; on error nothing changes,
     * so the form stays open for another try.
     */
    private void showPhoneNumberDialogContent() {
        getPhoneSubtitle2.setText(text3Tweak.get());
        submitButton.setText(getString(R.string.scholarship_button_phone));
        getPhoneAddress.setVisibility(View.VISIBLE);
        getPhoneZip.setVisibility(View.VISIBLE);
        getPhoneCountryCode.setVisibility(View.VISIBLE);
        getPhonePhone.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumberManager.save(new PhoneNumberManager.OnPhoneSubmit() {
                    @Override
                    public void onSuccess() {
                        AppsFlyerLib.sendTrackingWithEvent(LtgApp.getInstance(), "Phone Number", "Done");
                        new AnalyticsEvent("Phone Submitted")
                                .set("Source", "Scholarship", false)
                                .send();
                        showCongratulationView(true);
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        });
    }

    /**
     * Re-reads the stored period the same way onViewCreated does. "Phone Not Submitted" is sent
     * only when the matcher is done, the phone or address is missing, and the current period is
     * not yet taken. The parent's dismiss handling runs afterwards.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        String date = LocalStorage.getInstance().get("scholarship_taken_date");
        int scholarshipMonth = 0;
        if (!TextUtils.isEmpty(date)) {
            scholarshipMonth = Integer.parseInt(date.split("-")[0]);
        }
        int scholarshipYear = 0;
        if (!TextUtils.isEmpty(date)) {
            scholarshipYear = Integer.parseInt(date.split("-")[1]);
        }
        boolean isScholarshipAlreadyTaken = false;
        if (scholarshipMonth != 0 && scholarshipYear != 0 && scholarshipMonth == this.scholarshipMonth && scholarshipYear == this.scholarshipYear) {
            isScholarshipAlreadyTaken = true;
        }
        // Both the phone number and the address must be non-empty to count as submitted.
        boolean isPhoneNumberSubmited = true;
        if (TextUtils.isEmpty(User.singleton.get().phone_number.getValue()) || TextUtils.isEmpty(User.singleton.get().address.getValue())) {
            isPhoneNumberSubmited = false;
        }
        boolean isSchoolMatcherDone = UserProfileProgress.getInstance().isCompletedSchoolMatcher();
        if (isSchoolMatcherDone && !isPhoneNumberSubmited && !isScholarshipAlreadyTaken) {
            new AnalyticsEvent("Phone Not Submitted")
                    .set("Source", "Scholarship", false)
                    .send();
        }
        super.onDismiss(dialogInterface);
    }

    /**
     * After returning from a completed matcher, users with phone and address see the animated
     * congratulation view. Otherwise "scholarship_sm_done" is stored and the phone form is shown.
     * The flag is cleared first, so a later resume does not repeat this step.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (goToSchoolMatcher && UserProfileProgress.getInstance().isCompletedSchoolMatcher()) {
            goToSchoolMatcher = false;
            if (!TextUtils.isEmpty(User.singleton.get().phone_number.getValue())
                    && !TextUtils.isEmpty(User.singleton.get().address.getValue())) {
                showCongratulationView(true);
            } else {
                LocalStorage.getInstance().set("scholarship_sm_done", true);
                showPhoneNumberDialogContent();
            }
        }
        // The toast appears only on the resume that follows a counted share, and only for the
        // user's first share.
        if (isUserShareTheApp) {
            if (isFirstSharing) {
                Toast.makeText(getActivity(), getString(R.string.extra_points_for_sharing), Toast.LENGTH_LONG).show();
            }
            isFirstSharing = false;
        }
        // Both flags are cleared so an unrelated pause and resume later on is not counted as
        // sharing.
        isShareButtonClicked = false;
        isUserShareTheApp = false;
    }

    /**
     * A pause counts as a share only when it directly follows an invite click. The first share is
     * recognised by is_share being null or false; userSharedTheApp is then called and
     * isFirstSharing is set for the next onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isShareButtonClicked) {
            new AnalyticsEvent("Share").set("Source", "Hamburger Menu").send();
            isUserShareTheApp = true;
            if (User.singleton.get().is_share.getValue() == null || !User.singleton.get().is_share.getValue()) {
                UserInfo.getInstance().userSharedTheApp();
                isFirstSharing = true;
            }
        }
        isShareButtonClicked = false;
    }

    /**
     * Sets the profile attribute from the field scholarshipMonth. When animated, the content fades
     * out over 500 ms, the text is swapped when the fade ends, and it fades back in over 500 ms.
     * Otherwise the text is swapped at once.
     */
    private void showCongratulationView(boolean isAnimated) {
        new AnalyticsEvent("Scholarship").setProfileAttribute("Scholarship", scholarshipMonth);
        if (isAnimated) {
            final View contentView = getView().findViewById(R.id.content);
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getPhoneSubtitle.setText(getString(R.string.congratulations));
                    getPhoneSubtitle2.setText(getString(R.string.scholarship_subtitle_invite));
                    submitButton.setText(getString(R.string.scholarship_button_invite));
                    getPhoneAddress.setVisibility(View.GONE);
                    getPhoneZip.setVisibility(View.GONE);
                    getPhoneCountryCode.setVisibility(View.GONE);
                    getPhonePhone.setVisibility(View.GONE);
                    Animation animation2 = new AlphaAnimation(0.0f, 1.0f);
                    animation2.setDuration(500);
                    contentView.startAnimation(animation2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            contentView.startAnimation(animation);
        } else {
            getPhoneAddress.setVisibility(View.GONE);
            getPhoneZip.setVisibility(View.GONE);
            getPhoneCountryCode.setVisibility(View.GONE);
            getPhonePhone.setVisibility(View.GONE);
            getPhoneSubtitle.setText(getString(R.string.congratulations));
            getPhoneSubtitle2.setText(getString(R.string.scholarship_subtitle_invite));
            submitButton.setText(getString(R.string.scholarship_button_invite));
        }
        // After 500 ms, the length of the fade-out, the period is saved as "month-year" from the
        // fields, the Scholarship action is marked complete and ScholarshipStatusChange is posted.
        // The saved value is what the already-taken checks compare against.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Save as a completed task
                LocalStorage.getInstance().set("scholarship_taken_date", scholarshipMonth + "-" + scholarshipYear);
                UserActionActivity.table.setCompleted(Action.ActionType.Scholarship);
                EventBus.getDefault().post(new ScholarshipStatusChange());
            }
        }, 500);
        // After congratulation the button only starts a share, which onPause and onResume then
        // track.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShareButtonClicked = true;
                UserInfo.getInstance().shareTheApp(getActivity());
            }
        });
    }

    /**
     * Hides the parent's congratulation view and tints the four input backgrounds cyan with
     * SRC_IN, which replaces the drawable's colour while keeping its shape.
     */
    @Override
    protected void updateLayoutByTweak(View view) {
        designTweak.get().intValue();
        getPhoneCongrats.setVisibility(View.GONE);
        int skyColor = ContextCompat.getColor(getContext(), R.color.cyan);
        getPhoneAddress.getBackground().setColorFilter(skyColor, PorterDuff.Mode.SRC_IN);
        getPhoneZip.getBackground().setColorFilter(skyColor, PorterDuff.Mode.SRC_IN);
        getPhoneCountryCode.getBackground().setColorFilter(skyColor, PorterDuff.Mode.SRC_IN);
        getPhonePhone.getBackground().setColorFilter(skyColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Empty marker event posted on the default EventBus when the scholarship is completed;
     * subscribers react to its type alone.
     */
    public static class ScholarshipStatusChange {
    }
}

/*
 * Shows the review of an answered question of the day on top of PracticeReviewActivity. onCreate
 * reads the notification flag and may post a school-matcher popup to the shared handler with a
 * three-second delay. When the sponsored school uuid resource is non-empty and matches a stored
 * School, it shows a sponsored link that opens that school through Deeplinking. The banner text
 * depends on whether the first attempt is correct. The pending popup is removed from the handler
 * when state is saved or the screen is quit.
 */
package com.EvmeVan.ui.questionoftheday;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.practice.PracticeReviewActivity;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.Deeplinking;

import java.util.List;

public class QuestionOfTheDayReviewActivity extends PracticeReviewActivity {
    private boolean arrivedFromNotification = false;

    /**
     * show() commits a fragment transaction, which Android rejects after state is saved; that is
     * why onSaveInstanceState and quitPractice remove this runnable.
     */
    private Runnable schoolMatcherPopupRunnable = new Runnable() {
        @Override
        public void run() {
            SchoolMatcherPopup.newInstance().show(getSupportFragmentManager(), "school_matcher");
            new AnalyticsEvent("Popup")
                    .set("Popup Type", "School Matcher QOD", false)
                    .increment("School Matcher Popup")
                    .send();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrivedFromNotification = getIntent().getBooleanExtra(QuestionOfTheDayActivity.EXTRA_ARRIVED_FROM_NOTIFICATION, false);
        // Must come after arrivedFromNotification is read, since showSchoolMatcherToast checks it.
        showSchoolMatcherToast();
        new AnalyticsEvent("QOD_review").send();

        String sponsoredSchoolUuid = getString(R.string.sponsored_school_uuid);
        // An empty resource string turns the sponsored link off entirely.
        if (!TextUtils.isEmpty(sponsoredSchoolUuid)) {
            TextView sponsoredLinkView = (TextView) findViewById(R.id.sponsored_link);

            final List<School> schools = School.table.getBy(School.properties.uuid, sponsoredSchoolUuid);
            // If several schools match the uuid, only the first is used.
            if (schools.size() > 0) {
                new AnalyticsEvent("QOD").set("Debrief", "Impressions", false).send();

                // The school name is formatted into the string resource, and the result is
                // rendered as HTML.
                String sponsoredLink = getString(R.string.sponsored_link, schools.get(0).name.getValue());
                sponsoredLinkView.setText(Html.fromHtml(sponsoredLink));
                sponsoredLinkView.setVisibility(View.VISIBLE);
                sponsoredLinkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AnalyticsEvent("QOD").set("Link", "SponsoredQOD", false).send();

                        String schoolId = schools.get(0).id.getValue();
                        // The deep link path is built from the school's id, not its uuid.
                        Intent intent = Deeplinking.getIntent(QuestionOfTheDayReviewActivity.this, "university/" + schoolId);
                        intent.putExtra("calling_activity", "Sponsored QOD");
                        startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    protected void initQuestionIndicator() {
        super.initQuestionIndicator();
        findViewById(R.id.question_of_the_day_banner).setVisibility(View.VISIBLE);
        findViewById(R.id.questions_progress).setVisibility(View.GONE);
        // show congratulation or good try according to attempt is correct or incorrect
        if (attempts.get(0).is_correct.getValue() != null && attempts.get(0).is_correct.getValue()) {
            ((TextView) findViewById(R.id.question_of_the_day_banner_text)).setText(getString(R.string.you_are_awesome));
        } else {
            ((TextView) findViewById(R.id.question_of_the_day_banner_text)).setText(getString(R.string.good_try));
        }
    }

    @Override
    protected void sendErrorEvent() {
        new AnalyticsEvent("Review QOD wrong answer").send();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (handler != null) {
            handler.removeCallbacks(schoolMatcherPopupRunnable);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean isHaveXray() {
        return false;
    }

    @Override
    protected void quitPractice() {
        // Unlike the practice screen, no Quit analytics event is sent here.
        if (arrivedFromNotification) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }
        this.isPracticeFinished = true;
        if (handler != null) {
            handler.removeCallbacks(schoolMatcherPopupRunnable);
        }
        finish();
    }

    @Override
    protected boolean showInAppMessage() {
        return true;
    }

    @Override
    public void onBackPressed() {
        quitPractice();
    }

    private void showSchoolMatcherToast() {
        // All four conditions must hold. The LocalStorage flag is set when either popup button is
        // clicked, so after such a click the popup is not posted again.
        if (getResources().getBoolean(R.bool.ltg_property_school_matcher) && arrivedFromNotification
                && !UserProfileProgress.getInstance().isStartedSchoolMatcher()
                && !LocalStorage.getInstance().getBoolean("qod_school_matcher_popup", false)) {
            handler.postDelayed(schoolMatcherPopupRunnable, 3000); // show school matcher popup 3 seconds after user enter the page
        }
    }
}

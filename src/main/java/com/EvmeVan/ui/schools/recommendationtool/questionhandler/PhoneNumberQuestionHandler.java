/*
 * Handles the phone and address question by handing the work to a PhoneNumberManager that fillData
 * builds around the fields of a PhoneNumberQuestionView. The page title and subtitle come from
 * Mixpanel string tweaks that fall back to resource strings. isFinished checks the stored user
 * until the manager exists and uses the manager's validation after that. save submits through the
 * manager and logs success or failure. initData notes whether the user already had a phone number,
 * and only that flag is parceled; onActivityResult passes results to the manager, so fillData must
 * have run before it.
 */
package com.EvmeVan.ui.schools.recommendationtool.questionhandler;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.schools.recommendationtool.PhoneNumberManager;
import com.EvmeVan.ui.schools.recommendationtool.PhoneNumberQuestionView;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.appsflyer.AppsFlyerLib;
import com.pelvonia.questionnaireview.pages.AnswerPoster;
import com.pelvonia.questionnaireview.pages.QuestionHandler;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

public class PhoneNumberQuestionHandler implements QuestionHandler {
    private SchoolMatcherActivity activity;
    private PhoneNumberManager phoneNumberManager;
    /**
     * Field initialisers run in every constructor, so the parcel constructor also gets these
     * tweaks.
     */
    private Tweak<String> titleTweak = MixpanelAPI.stringTweak("gpn_title_txt",
            LtgApp.getInstance().getString(R.string.sm_q26_big_title));
    private Tweak<String> subtitleTweak = MixpanelAPI.stringTweak("gpn_subtitle_txt",
            LtgApp.getInstance().getString(R.string.sm_q26_title));
    private boolean firstTimeGivingPhone;


    public PhoneNumberQuestionHandler(SchoolMatcherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void initData() {
        // Read before anything is submitted, so save can tell a first phone number from a change.
        firstTimeGivingPhone = User.singleton.get().phone_number.getValue() == null;
    }

    @Override
    public void fillData(AbsQuestionView questionView) {
        PhoneNumberQuestionView phoneNumberQuestionView = (PhoneNumberQuestionView) questionView;

        // A new manager is built on every fill, replacing the earlier one.
        phoneNumberManager = new PhoneNumberManager.Builder(activity).setAutoShowKeyboard(false).
                withPhoneFields(phoneNumberQuestionView.phoneFields).
                withAddressFields(phoneNumberQuestionView.addressFields).
                withDialogOperations(phoneNumberQuestionView).
                build();

        phoneNumberManager.load(phoneNumberQuestionView.progressBar);

        activity.questionnaire.getPage(R.id.phonePage);
        ((PhoneNumberQuestionView)questionView).title.setText(titleTweak.get());
        ((PhoneNumberQuestionView)questionView).subtitle.setText(subtitleTweak.get());
    }

    @Override
    public void save() {
        phoneNumberManager.save(new PhoneNumberManager.OnPhoneSubmit() {
            @Override
            public void onSuccess() {
                new AnalyticsEvent("Phone Screen").set("button type", "Submit", false).send();
                if(firstTimeGivingPhone) {
                    // Sent only when initData found no phone number on the user.
                    new AnalyticsEvent("Phone Submitted").set("Source", "School Matcher", false).send();
                }
                AppsFlyerLib.sendTrackingWithEvent(LtgApp.getInstance(),"Phone Number","Done");
            }

            @Override
            public void onError() {
                new AnalyticsEvent("Phone Not Submitted").set("Source", "School Matcher", false).send();
            }
        });
    }

    @Override
    public boolean isFinished() {
        // Before fillData has built a manager, the answer counts as finished only if both address
        // and phone number are already stored.
        if (phoneNumberManager == null) {
            User user = User.singleton.get();
            return user.address.getValue() != null && user.phone_number.getValue() != null;
        } else {
            return phoneNumberManager.isValid(false);
        }
    }

    @Override
    public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
        getAnswerPoster().onAnswerUpdated(answerEvent);
    }

    @Override
    public AnswerPoster getAnswerPoster() {
        // A new poster is built on each call, with a null points event, -1 as its string resource,
        // an empty analytics hook and no automatic move to the next question.
        return new SchoolMatcherAnswerPoster(activity, null, -1) {
            @Override
            public void addEvent() {

            }

            @Override
            public boolean autoMoveNext() {
                return false;
            }
        };
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        phoneNumberManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stored as one byte, 1 for true; the parcel constructor treats any non-zero byte as true.
        dest.writeByte(this.firstTimeGivingPhone ? (byte) 1 : (byte) 0);
    }

    protected PhoneNumberQuestionHandler(Parcel in) {
        this.firstTimeGivingPhone = in.readByte() != 0;
    }

    public static final Parcelable.Creator<PhoneNumberQuestionHandler> CREATOR = new Parcelable.Creator<PhoneNumberQuestionHandler>() {
        @Override
        public PhoneNumberQuestionHandler createFromParcel(Parcel source) {
            return new PhoneNumberQuestionHandler(source);
        }

        @Override
        public PhoneNumberQuestionHandler[] newArray(int size) {
            return new PhoneNumberQuestionHandler[size];
        }
    };
}

/*
 * Turns a deep-link string into an Intent by reading the Uri's path segments: the first segment
 * picks a feature branch, later segments and query parameters refine the target activity and
 * extras. Some branches also act at once while the Intent is built, such as sending an analytics
 * event, adding a top school, contacting a tutor over HTTP or starting Intercom. getIntent wraps
 * setIntent for callers without an Intent, and every result ends with the raw link as an extra and
 * the clear-top flag.
 */
package com.EvmeVan.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.analytics.IntercomAnalytics;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.AsyncHttpHelper;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.billing.BillingActivity;
import com.EvmeVan.ui.billing.BillingTranslucentActivity;
import com.EvmeVan.ui.flatpages.RateUsActivity;
import com.EvmeVan.ui.flatpages.ScholarshipActivity;
import com.EvmeVan.ui.flatpages.ShareUsActivity;
import com.EvmeVan.ui.loan.LoanMatcherActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.ShowDialogActivity;
import com.EvmeVan.ui.newsfeed.NewsfeedActivity;
import com.EvmeVan.ui.questionnaire.QuestionnaireActivity;
import com.EvmeVan.ui.schools.SchoolProfileActivity;
import com.EvmeVan.ui.schools.SchoolWorldActivity;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.ui.test.TestIntroActivity;
import com.EvmeVan.ui.tutors.TutorActivity;
import com.EvmeVan.ui.tutors.TutorListActivity;
import com.EvmeVan.ui.webinar.WebinarActivity;
import com.appboy.Appboy;

import java.util.List;

public class Deeplinking {

    /**
     * Starts from an empty Intent so that setIntent fully decides its target class, extras and
     * flags.
     */
    public static Intent getIntent (Context context, String deeplink){
        Intent intent = new Intent();
        setIntent(intent, context,deeplink);
        return intent;
    }


    /**
     * Fills the given Intent in place; any link not matched below still yields a usable Intent
     * that opens DashboardActivity.
     */
    public static void setIntent(Intent intent,Context context,String deeplink){
        // Default target, set before parsing, so unknown first segments, unmatched sub-paths and
        // an empty path all land on the dashboard.
        intent.setClass(context,DashboardActivity.class);
        Uri uri = Uri.parse(deeplink);
        List<String> path = uri.getPathSegments();
        // A link with no path segments skips the whole switch and only gets the common extras at
        // the end.
        if(path.size()>0){
            // First level check
            switch (path.get(0)){
                case "purchase":
                    if(path.size()>1) {

                        String productName = path.get(1);
                        // Only "premium" picks a billing screen; other product names keep the
                        // dashboard. Either way control falls into the practice switch, where
                        // path.get(1) equals the product name, e.g. "premium", which matches no
                        // practice case and so leaves the billing class in place.
                        if(productName.equals("premium")) {
                            boolean direct_billing = uri.getBooleanQueryParameter("direct", false);
                            // The "direct" query flag, e.g. ?direct=true, selects the translucent
                            // billing activity instead of the full one.
                            if (direct_billing)
                                intent.setClass(context, BillingTranslucentActivity.class);
                            else
                                intent.setClass(context, BillingActivity.class);
                        }
                    }
                    // falls through to the practice sub-path handling
                case "practice":
                    if(path.size()>1){
                        switch (path.get(1)){
                            case "test":{
                                intent.setClass(context, TestIntroActivity.class);
                                // auto_generate is only put as an extra when true, so the test
                                // screen sees it missing rather than false otherwise.
                                boolean generate = uri.getBooleanQueryParameter("auto_generate",false);
                                if(generate)
                                    intent.putExtra("auto_generate",true);
                                break;
                            }
                            case "assessment":{
                                // Assessment and current-location links stay on the dashboard and
                                // only differ by the boolean extra they add.
                                intent.setClass(context, DashboardActivity.class);
                                intent.putExtra("assessment_test",true);
                                break;
                            }
                            case "current":{
                                intent.setClass(context, DashboardActivity.class);
                                intent.putExtra("current_location",true);
                                break;
                            }
                        }
                    }
                    break;
                case "explore":{
                    intent.setClass(context, SchoolWorldActivity.class);
                    // The tab is passed as the enum ordinal, so reordering SchoolsTabs changes
                    // which tab these links open.
                    intent.putExtra("selectd_tab", SchoolWorldActivity.SchoolsTabs.EXPLORE_SCHOOLS.ordinal());
                    break;
                }
                case "matcher":{
                    if(path.size()>1){
                        // A matcher link with a second segment other than "phone" keeps the
                        // dashboard default; only a bare "matcher" opens the matcher tab.
                        if(path.get(1).equals("phone")){
                            intent.setClass(context,ShowDialogActivity.class);
                            intent.putExtra("dialog_argument","phone");
                        }
                    }
                    else{
                        intent.setClass(context, SchoolWorldActivity.class);
                        intent.putExtra("selectd_tab", SchoolWorldActivity.SchoolsTabs.SCHOOL_MATCHER.ordinal());
                    }
                    break;
                }
                case "university":{
                    if(path.size() > 1) {
                        String id = path.get(1);
                        // Looks the school up in the local table by the id segment; if no row
                        // matches, nothing here changes and the dashboard default stays.
                        List<School> schoolToShow = School.table.getBy(School.properties.id, id);
                        if(schoolToShow.size()>0) {
                            intent.setClass(context, SchoolProfileActivity.class);
                            intent.putExtra("school_argument", schoolToShow.get(0));
                            // A link whose Uri has an empty or missing host is labelled as coming
                            // from a push notification, any other as a deeplink.
                            String callingActivity = TextUtils.isEmpty(uri.getHost())?"Push notification":"Deeplink";
                            intent.putExtra("calling_activity",callingActivity);

                            if(path.size()>2) {
                                // program component
                                if(path.get(2).equals("program")){
                                    // Defaults to 0 when "index" is missing or not a number, since
                                    // Integer.parseInt throws on null or bad text and the
                                    // exception is swallowed. The link's index is one-based, so
                                    // ?index=3 becomes 2.
                                    int program = 0;
                                    try {
                                        String index = uri.getQueryParameter("index");
                                        program = Integer.parseInt(index) -1;
                                    } catch (Exception e) {
                                    }
                                    intent.putExtra("program_argument", program);
                                }
                                // event component
                                else if(path.get(2).equals("event")){
                                    // Same one-based to zero-based conversion as for programs,
                                    // e.g. ?index=1 gives event 0, falling back to 0 on a missing
                                    // or bad value.
                                    int event = 0;
                                    try {
                                        String index = uri.getQueryParameter("index");
                                        event = Integer.parseInt(index) -1;
                                    } catch (Exception e) {
                                    }
                                    intent.putExtra("event_argument", event);
                                }
                            }

                            // determine if we need to add school to top schools
                            boolean add = uri.getBooleanQueryParameter("add", false);
                            if (add){
                             // Runs while the Intent is being built, before any activity starts,
                             // so the school is added even if the Intent is never launched.
                             addSchoolToTopSchool(schoolToShow.get(0));
                            }

                        }
                    }
                    else{
                        intent.setClass(context, SchoolWorldActivity.class);
                        intent.putExtra("selectd_tab", SchoolWorldActivity.SchoolsTabs.TOP_SCHOOLS.ordinal());
                    }
                    break;
                }
                case "rateus":{
                    boolean rateDirect = uri.getBooleanQueryParameter("direct",false);
                    if(rateDirect) {
                        intent.setClass(context, ShowDialogActivity.class);
                        intent.putExtra("dialog_argument","rate");
                    }
                    else {
                        intent.setClass(context, RateUsActivity.class);
                    }
                    break;
                }
                case "shareus":{
                    boolean shareDirect = uri.getBooleanQueryParameter("direct",false);
                    if(shareDirect) {
                        intent.setClass(context, ShowDialogActivity.class);
                        intent.putExtra("dialog_argument", "share");
                    }
                    else {
                        intent.setClass(context, ShareUsActivity.class);
                    }
                    break;
                }
                case "event":{
                    if(path.size()>1)
                    {
                        String eventName = path.get(1);
                        // Only sends an analytics event named by the second segment; the Intent
                        // keeps the dashboard target.
                        new AnalyticsEvent(eventName).send();
                    }
                    break;
                }
                case "tutors": {
                    if (path.size()>1) {
                        String id = path.get(1);
                        // Looks up the tutor by the id segment; no match leaves the dashboard
                        // target.
                        List<Tutor> tutor = Tutor.table.getBy(Tutor.properties.id, id);
                        if (tutor.size() > 0) {
                            Tutor tutorObject = tutor.get(0);
                            boolean sendInfo = uri.getBooleanQueryParameter("sendInfo", false);
                            if (sendInfo) {
                                if (tutorObject != null) {
                                    // The contact request is asynchronous, so its callbacks run
                                    // after setIntent has already returned the Intent.
                                    AsyncHttpHelper.getInstance().contactTutor(id, context, new AsyncHttpHelper.HttpPostCallback() {
                                        @Override
                                        public void onSuccess(String body) {
                                            // On success, records the contacted tutor's resource
                                            // uri and one UTC timestamp for both date fields on
                                            // the stored user, then saves and flushes so the
                                            // change persists.
                                            User user = User.singleton.get();
                                            // indication tutor was contacted
                                            user.tutor_contacted.set(tutorObject.resource_uri.getValue());
                                            String date = Util.getUtcDate();
                                            user.tutor_contacted_date.set(date);
                                            user.client_creation_date.set(date);
                                            user.device_uuid.set(LtgApp.ANDROID_UID);

                                            User.singleton.save();
                                            User.singleton.flush();
                                            Toast.makeText(context, context.getString(R.string.contact_success), Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onFailure(String statusLine) {
                                            // The failure toast uses the application instance as
                                            // its context, while the message is still read through
                                            // the passed context's resources.
                                            Toast.makeText(LtgApp.getInstance(), context.getResources().getString(R.string.contact_failed), Toast.LENGTH_SHORT).show();
                                            Log.e("Ready4", "failed to contact the tutor");
                                        }
                                    });

                                    // With sendInfo set, the Intent only changes when ?phone=true
                                    // asks for the tutor promo dialog; otherwise the dashboard
                                    // default stays.
                                    boolean openPhone = uri.getBooleanQueryParameter("phone", false);
                                    if (openPhone) {
                                        intent.setClass(context, ShowDialogActivity.class);
                                        intent.putExtra("dialog_argument", "tutor_promo");
                                    }
                                }
                            } else {
                                // Without sendInfo, the tutor's profile screen opens for the
                                // matched tutor.
                                intent.setClass(context, TutorActivity.class);
                                intent.putExtra("tutor_id", tutorObject.getIdValue());
                            }

                        }
                    } else {
                        intent.setClass(context, TutorListActivity.class);
                    }
                    break;
                }
                case "loan": {
                    intent.setClass(context, LoanMatcherActivity.class);
                    break;
                }
                case "form": {
                    if (path.size()>1) {
                        intent.setClass(context, QuestionnaireActivity.class);
                        // The second segment is passed as the form hash and the "id" query value
                        // as the form id; that value is null when the query has no id.
                        intent.putExtra("extra_form_hash", path.get(1));
                        intent.putExtra("extra_form_id", uri.getQueryParameter("id"));
                    }
                    break;
                }
                case "scholarship": {
                    intent.setClass(context, ScholarshipActivity.class);
                    intent.putExtra("is_from_deep_link", true);
                    break;
                }
                case "secure": {
                    intent.setClass(context, ShowDialogActivity.class);
                    // Opens the phone authentication dialog through the shared dialog activity.
                    intent.putExtra("dialog_argument","phone_auth");
                    break;
                }
                case "intercom":
                    // Sets up Intercom, identifies the current user and registers the Appboy push
                    // registration id for pushes. No class is set here, so the Intent still opens
                    // the dashboard with an "intercom" flag.
                    IntercomAnalytics intercomAnalytics = new IntercomAnalytics();
                    intercomAnalytics.init();
                    intercomAnalytics.identify(User.singleton.get(), false);
                    // Also register Intercom for push notifications.
                    String registrationKey = Appboy.getInstance(LtgApp.getInstance()).getAppboyPushMessageRegistrationId();
                    intercomAnalytics.registerPush(registrationKey);
                    intent.putExtra("intercom", true);
                    break;
                case "live_classes": {
                    intent.setClass(context, WebinarActivity.class);
                    break;
                }
                case "newsfeed": {
                    if (path.size() > 1) {
                        // The optional second segment names the post to show in the news feed.
                        intent.putExtra("post", path.get(1));
                    }
                    // This is the last case, so leaving it without a break does not reach any
                    // other branch.
                    intent.setClass(context, NewsfeedActivity.class);
                }
            }
        }

        // Extra params
        intent.putExtra("deep_link",deeplink);
        // setFlags replaces any flags the caller put on the Intent earlier; clear-top makes an
        // existing instance of the target activity come to the front, closing activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Delegates to the shared SchoolsManager instance, which owns the top-schools list.
     */
    private static void addSchoolToTopSchool(School schoolToAdd) {
        SchoolsManager.getInstance().addTopSchool(schoolToAdd);
    }
}

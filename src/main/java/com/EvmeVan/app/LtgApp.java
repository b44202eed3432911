/*
 * Sets up the crash-reporting, login, analytics, attribution and messaging SDKs when the process
 * starts, and keeps one static instance plus the activity currently on screen for dialogs and
 * navigation. onStart first asks the server whether this app version has a status record; only
 * when it has none, or the check fails, does it run syncData, and only if setLoadData(true) was
 * called. syncData downloads fresh data and uploads local data, and updateUserAppData rebuilds the
 * user's cached progress off the main thread. logout, the course-reset flow and the
 * server-maintenance dialog all build dialogs on the stored current activity, so it must be set
 * before they run.
 */
package com.EvmeVan.app;

import android.preference.PreferenceManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserLog;
import com.EvmeVan.notifications.LtgLocalNotification;
import com.EvmeVan.notifications.RegistrationIntentService;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.billing.BillingManager;
import com.EvmeVan.ui.onboarding.valuepages.ValuesPagesActivity;
import com.EvmeVan.ui.popups.PopupManager;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.Util;
import com.appboy.AppboyLifecycleCallbackListener;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.digits.sdk.android.Digits;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.login.LoginManager;
import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.OnMixpanelUpdatesReceivedListener;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LtgApp extends MultiDexApplication {

    /**
     * Read from Settings.Secure.ANDROID_ID in onCreate, so it stays null until the application
     * object is created.
     */
    public static String ANDROID_UID;

    public static final String PROFILE_IMAGE_FILE = "fb_user_profile.jpg";
    public static final String LTG_TAG = "Ready4";

    /**
     * Assigned in onCreate, so getInstance() returns null before that point.
     */
    private static LtgApp ltgApp;
    public static Tracker googleAnalyticsTracker;
    /**
     * Set only by dealWithAppsFlyer when the media source is "University" and the campaign is
     * non-empty; otherwise it stays null.
     */
    private String schoolRefferalId;

    /**
     * Used directly by logout, showResetCourseDialog and OnServerMaintenanceListener without a
     * null check; syncData and checkVersionStatus skip their UI step when it is null.
     */
    private LtgActivity currentActivity;
    private boolean isActivityCreated = false;
    /**
     * Read only inside the version-check callback in onStart to decide whether to run syncData;
     * logout sets it back to false.
     */
    private boolean toLoadData = false;

    public static LtgApp getInstance() {
        return ltgApp;
    }

    /**
     * Goes through the static instance, so it works only after onCreate has assigned ltgApp, which
     * happens before Mixpanel is set up there.
     */
    public String getMixPanelToekn() {
        String mixpanelToken = LtgApp.getInstance().getString(R.string.mixpanel_token);
        return mixpanelToken;
    }

    public String getServerUrl() {
        // The "server_url" preference wins when present, and a built-in default is used when the
        // key is absent.
        String serverUrlPref = PreferenceManager.getDefaultSharedPreferences(this).getString("server_url", "https://prep4nsat-backend-unicorn-prod.herokuapp.com/api/v1/");
        // The value "none" is a marker meaning "use the server_url string resource", e.g. a
        // preference of "none" gives getString(R.string.server_url).
        if (serverUrlPref.equals("none")) {
            serverUrlPref = getString(R.string.server_url);
        }
        return serverUrlPref;
    }

    @Override
    public void onCreate() {
        Log.i(LTG_TAG, "starting app");
        super.onCreate();

        Stetho.initializeWithDefaults(this);

        TwitterAuthConfig twitterAuthConfig =
                new TwitterAuthConfig(getString(R.string.digits_key), getString(R.string.digits_secret));
        // Crashlytics, TwitterCore and Digits are registered in one Fabric.with call, and the
        // Twitter config is built from the Digits key and secret resources.
        Fabric.with(this, new Crashlytics(), new TwitterCore(twitterAuthConfig), new Digits());

        // Set after Stetho and Fabric start, so code run by those two calls cannot rely on
        // getInstance().
        ltgApp = this;
        ANDROID_UID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        // The period is in seconds, so queued hits are sent every two minutes.
        googleAnalytics.setLocalDispatchPeriod(120);
        googleAnalyticsTracker = googleAnalytics.newTracker(getString(R.string.google_analytics_app_id));
        googleAnalyticsTracker.enableAdvertisingIdCollection(true);
        googleAnalyticsTracker.enableAutoActivityTracking(true);
        googleAnalyticsTracker.enableExceptionReporting(false);

        AnalyticsEvent.init();
        Fresco.initialize(this);
        // Called only to create the billing singleton at startup; the returned instance is not
        // kept.
        BillingManager.getInstance();
        AppEventsLogger.activateApp(this);

        AppsFlyerLib.setAppsFlyerKey(getString(R.string.appsflyer_dev_key));
        AppsFlyerLib.setUseHTTPFalback(true);
        // Install-conversion data and app-open attribution both go through dealWithAppsFlyer; the
        // two failure callbacks only log.
        AppsFlyerLib.registerConversionListener(this, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                dealWithAppsFlyer(map);
            }

            @Override
            public void onInstallConversionFailure(String s) {
                Log.e(LTG_TAG, "AppsFlyer installation failed " + s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                dealWithAppsFlyer(map);
            }

            @Override
            public void onAttributionFailure(String s) {
                Log.e(LTG_TAG, "AppsFlyer attribution failed " + s);
            }
        });

        // Initialize Mixpanel
        MixpanelAPI mixpane = MixpanelAPI.getInstance(this, getMixPanelToekn());
        // This listener only logs; nothing else reacts to people-profile updates.
        mixpane.getPeople().addOnMixpanelUpdatesReceivedListener(new OnMixpanelUpdatesReceivedListener() {

            @Override
            public void onMixpanelUpdatesReceived() {
                Log.i(LTG_TAG, "mixpanel updated");
            }
        });

        // Localytics messaging init
        registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));

        // AppBoy messaging init
        registerActivityLifecycleCallbacks(new AppboyLifecycleCallbackListener());
    }

    /**
     * Turns an attribution map into the referral pair sent to analytics. Example:
     * {"media_source":"University","campaign":"C1"} sets schoolRefferalId to "C1" and sends
     * media_source "University" with campaign "C1". A map with no "media_source" key sends
     * "Organic" with a null campaign.
     */
    private void dealWithAppsFlyer(Map<String, String> map) {
        String media_source = "Organic";
        String media_source_campaign = null;

        Log.i(LTG_TAG, " AppsFlyer install "+map.toString());

        if (map.containsKey("media_source")) {
            media_source = map.get("media_source");
            media_source_campaign = map.get("campaign");
            // A "University" source with an empty or null campaign leaves the school referral id
            // unchanged.
            if (media_source.equals("University") && !TextUtils.isEmpty(media_source_campaign)) {
                schoolRefferalId = media_source_campaign;
            }
        }

        Map<String, String> attribution = new HashMap<>();
        attribution.put("media_source", media_source);
        // The campaign may be null here, which a HashMap accepts.
        attribution.put("media_source_campaign", media_source_campaign);
        AnalyticsEvent.updateRefferal(attribution);
    }

    public String getSchoolRefferalId() {
        return schoolRefferalId;
    }

    public void setLoadData(boolean toLoad) {
        toLoadData = toLoad;
    }

    /**
     * syncData runs only from inside the version-check callback, so a version status record from
     * the server blocks the sync. The analytics resume and the notification-registration service
     * start right away, whatever the check returns.
     */
    public void onStart() {
        checkVersionStatus(new Runnable() {
            @Override
            public void run() {
                if (toLoadData) {
                    syncData();
                }
            }
        });
        AnalyticsEvent.continueTimeEvents();

        // registerGcmService
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // The registration service is started on every call to onStart.
        startService(intent);
    }

    /**
     * Does nothing unless a user is logged in. The download and the upload of local data are
     * started one after the other without waiting on each other.
     */
    public void syncData() {
        if (UserInfo.getInstance().isUserLoggedIn()) {

            Log.i(LTG_TAG, "load new data...");
            LtgDatabase.getInstance().downloadData(new LtgDatabase.DownloadCallbacks() {
                @Override
                public void onDataDownloaded(boolean isNewDataDownloaded) {
                    // The current activity is told only when the download actually brought new
                    // data, and only if an activity is registered.
                    if(isNewDataDownloaded){
                        Log.i(LTG_TAG, "finish loading");

                        if(currentActivity != null) {
                            currentActivity.onDataDownloaded(true);
                        }
                    }
                }
            });

            Log.i(LTG_TAG, "send local data...");
            // Both outcomes only log; a failed upload is not retried here.
            LtgDatabase.getInstance().flush(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(LTG_TAG, "success to send local data");
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d(LTG_TAG, "failed to send local data");
                        }
                    });
        }
    }

    /**
     * Counterpart of onStart: stops Facebook app-event tracking and pauses the analytics timed
     * events that onStart resumes.
     */
    public void onStop() {

        AppEventsLogger.deactivateApp(this);
        AnalyticsEvent.pauseTimeEvents();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Releases the billing singleton created during onCreate.
        BillingManager.getInstance().onDestroy();
    }

    // Runs updateUserAppData() on an AsyncTask, then the callback on the main thread
    public void updateUserAppData(final Runnable callback) {
        // The callback must not be null; onPostExecute runs it on the main thread once the
        // background work finishes.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                updateUserAppData();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Runs even when no user is logged in, because the background method then simply
                // returns.
                callback.run();
            }
        }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
    }

    // This method is called in the background
    public void updateUserAppData() {

        // Every step is skipped for a logged-out user, so the callback may fire without any data
        // having been refreshed.
        if(UserInfo.getInstance().isUserLoggedIn()) {
            long start = System.currentTimeMillis();

            // Analytics identification comes first, using the current User singleton.
            AnalyticsEvent.identify(User.singleton.get(), false);

            PointsSystem.getInstance().update();
            // Local notifications are rescheduled only when the ltg_property_user_notification
            // resource is true.
            if (getInstance().getResources().getBoolean(R.bool.ltg_property_user_notification))
            {
                LtgLocalNotification.getInstance().scheduleAll();
            }

            // The locale follows the user's language only when the translations resource is true.
            if(getInstance().getResources().getBoolean(R.bool.ltg_property_allow_translations))
                Util.setLocale(UserInfo.getInstance().getLanguage());


            // update table with data from DB
            UserProgress.getInstance().update();

            // update previous and next to lock unplayed lessons
            UserProgress.getInstance().updateLockedLessons();

            // update the top schools
            SchoolsManager.getInstance().updateTopSchools();

            // update profile progress
            UserProfileProgress.getInstance().update();

            // Update popups last showing
            UserInfo.getInstance().initPopups();
            // initPopups runs before updateActions, so the popup actions are computed from the
            // freshly loaded popup state.
            PopupManager.getInstance().updateActions();
            // Logs how many milliseconds the whole refresh took.
            Log.d(LTG_TAG, "update user app data - " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Subclasses must supply onServerConnected. The default maintenance handler shows an OK-only
     * alert on the current activity, so it needs a current activity and must run on the main
     * thread, which checkServerStatus gives it through onPostExecute.
     */
    public abstract static class OnServerMaintenanceListener {
        public abstract void onServerConnected();

        public void onServerMaintenance() {
            new AlertDialog.Builder(ltgApp.currentActivity)
                    .setTitle(ltgApp.getString(R.string.dialog_maintanance_title))
                    .setMessage(ltgApp.getString(R.string.dialog_maintanance_message))
                    .setPositiveButton(ltgApp.getString(R.string.choice_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Sends a plain GET to the server URL with a 10-second connect timeout. Only an HTTP 503
     * counts as maintenance. Any other code, e.g. 500, and a null code left by any exception
     * (timeout, no network) both call onServerConnected.
     */
    public void checkServerStatus(final OnServerMaintenanceListener listener) {

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Integer resultCode = null;
                try {
                    OkHttpClient mHttpClient = new OkHttpClient();
                    mHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);

                    Request request = new Request.Builder()
                            .url(LtgApp.this.getServerUrl())
                            .get()
                            .build();
                    Response response = mHttpClient.newCall(request).execute();

                    resultCode = response.code();
                    // Closing the body frees the connection; only the status code is used.
                    response.body().close();
                } catch (Exception e) {
                }
                return resultCode;
            }

            @Override
            protected void onPostExecute(Integer code) {
                super.onPostExecute(code);
                if (code != null && code == 503) {
                    listener.onServerMaintenance();
                } else {
                    listener.onServerConnected();
                }
            }

        }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);

    }

    /**
     * Sends this build's versionName and the platform id to "versionstatus". A non-empty "objects"
     * array means the server has a status for this version, and then the callback is not run. An
     * empty or missing array, a JSON error, a failed request or a failed package lookup all run
     * the callback.
     */
    private void checkVersionStatus(final Runnable callback) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            // The platform goes out as the enum ordinal, so reordering User.PLATFORM changes the
            // value the server receives.
            params.put("platform", String.valueOf(User.PLATFORM.Android.ordinal()));
            final ServerRequest serverRequest = new ServerRequest.Builder("versionstatus", ServerRequest.RequestName.GET_RESULT)
                    .setParams(params)
                    .build();
            serverRequest.execute(new Runnable() {
                @Override
                public void run() {
                    if (serverRequest.isExecutionSuccess()) {
                        JSONObject result = null;
                        try {
                            result = new JSONObject(serverRequest.getResponseMessage());
                            if (result.has("objects") && result.getJSONArray("objects").length() > 0) {
                                JSONObject obj = result.getJSONArray("objects").getJSONObject(0);
                                // The first status object is stored as a JSON string under
                                // "version_status_object" for the update dialog to read.
                                LocalStorage.getInstance().set("version_status_object", obj.toString());
                                // With no current activity the status is saved but nothing is
                                // shown, and the callback still does not run.
                                if (currentActivity != null) {
                                    currentActivity.showUpdateVersionDialog();
                                }
                            } else {
                                callback.run();
                            }
                        } catch (JSONException e) {
                            Log.d(LTG_TAG, "can't check the version status: " + e.getMessage());
                            callback.run();
                        }
                    } else {
                        callback.run();
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LTG_TAG, "can't check the version status: " + e.getMessage());
            callback.run();
        }
    }

    public LtgActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(LtgActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    public void setIsActivityCreated(boolean isActivityCreated) {
        this.isActivityCreated = isActivityCreated;
    }

    public boolean isActivityCreated() {
        return isActivityCreated;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files while the base context is attached, before onCreate
        // runs.
        MultiDex.install(this);
    }

    /* Logout */

    public void logout() {
        // The 4-argument show creates an indeterminate dialog that cannot be cancelled, so it
        // stays up until one of the runnables below dismisses it.
        final ProgressDialog progress = ProgressDialog.show(currentActivity, "", getString(R.string.logging_out), true);

        // Runs after a successful upload, or when the user chooses to log out anyway after a
        // failed upload. It clears local storage, the user database tables, the profile image, the
        // Facebook and Digits sessions, UserProgress, analytics and notifications. It also turns
        // off data loading before going back to onboarding.
        final Runnable afterSendToServer = new Runnable() {
            @Override
            public void run() {
                progress.dismiss();

                LocalStorage.getInstance().clearUserData();
                LtgDatabase.getInstance().clearUserTables();

                // Clear the profile image file
                currentActivity.deleteFile(PROFILE_IMAGE_FILE);

                // Clear facebook logged user
                LoginManager.getInstance().logOut();

                // clear the UserProgress singleton
                UserProgress.clear();

                AnalyticsEvent.clear();

                Digits.getSessionManager().clearActiveSession();

                LtgLocalNotification.getInstance().cancelAll();

                setLoadData(false);

                Intent intent = new Intent(currentActivity, ValuesPagesActivity.class);
                // NEW_TASK is needed because startActivity is called on the application context,
                // and CLEAR_TASK empties the back stack so the logged-in screens cannot be
                // returned to.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                currentActivity.finish();
            }
        };
        // Local data is uploaded before anything is cleared. On failure the user can log out
        // anyway, which runs the same cleanup, or cancel and stay logged in.
        LtgDatabase.getInstance().flush(afterSendToServer, new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setMessage(R.string.logout_error_message).setTitle(R.string.logout_message_title);

                builder.setPositiveButton(R.string.logout_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        afterSendToServer.run();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        progress.dismiss();
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();

                // Cancelling by an outside touch or the cancel button dismisses only the progress
                // dialog; the user stays logged in with data untouched.
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progress.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Works only with a network connection; otherwise it shows a connection-problem alert and does
     * nothing else. After the user confirms, resetComplete runs only once the success dialog is
     * dismissed, and a failure shows an error dialog without running it.
     */
    public void showResetCourseDialog(final Runnable resetComplete) {
        if (Util.isNetworkAvailable(currentActivity)) {
            new AlertDialog.Builder(currentActivity)
                    .setTitle(getString(R.string.reset_course))
                    .setMessage(getString(R.string.reset_dialog_body))
                    .setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AnalyticsEvent("Reset Course").send();
                            final ProgressDialog resetDialog = ProgressDialog.show(currentActivity,
                                    getString(R.string.reset_course), getString(R.string.resetting));
                            resetCourse(new OnResetFinishListener() {
                                @Override
                                public void onCompleted() {
                                    resetDialog.dismiss();
                                    new AlertDialog.Builder(currentActivity)
                                            .setTitle(R.string.reset_complete_dialog_title)
                                            .setMessage(R.string.reset_complete_dialog_body)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    resetComplete.run();
                                                }
                                            })
                                            .show();
                                }

                                @Override
                                public void onFailed() {
                                    resetDialog.dismiss();
                                    new AlertDialog.Builder(currentActivity)
                                            .setTitle(R.string.reset_failure_dialog_title)
                                            .setMessage(R.string.reset_failure_dialog_body)
                                            .setPositiveButton(android.R.string.cancel, null)
                                            .show();
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        }
        else {
            new AlertDialog.Builder(currentActivity)
                    .setPositiveButton(R.string.alert_connection_problem_action, null)
                    .setMessage(R.string.alert_connection_problem_body)
                    .setTitle(R.string.alert_connection_problem_title)
                    .create()
                    .show();
        }
    }

    /**
     * Posts "user/reset_course" synchronously on the pool thread. On success it downloads the
     * UserLog table again and applies it before reporting completion. A server failure, or a null
     * download result, reports onFailed.
     */
    public void resetCourse(final OnResetFinishListener listener){
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return new ServerRequest.Builder("user/reset_course", ServerRequest.RequestName.POST_REQUEST)
                        .build()
                        .executeSynchronized();
            }

            @Override
            protected void onPostExecute(Boolean executionSuccess) {
                super.onPostExecute(executionSuccess);

                if(executionSuccess) {
                    UserLog.table.downloadData(new DbTable.ServerDownloadCallback() {
                        @Override
                        public void onDownload(Map<String, ServerRequest.DownloadResults> downloadResultsMap) {
                            // A null map is taken as a failed download; only a non-null map goes
                            // on to updateData, and onCompleted runs after that update.
                            if(downloadResultsMap != null) {
                                UserLog.table.updateData(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onCompleted();
                                    }
                                });
                            }
                            else {
                                listener.onFailed();
                            }
                        }
                    });
                }
                else {
                    listener.onFailed();
                }
            }
        }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
    }

    /**
     * resetCourse calls exactly one of these two methods, always on the main thread.
     */
    public interface OnResetFinishListener{
        void onCompleted();
        void onFailed();
    }
}

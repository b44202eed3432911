/*
 * Splash screen that stores a Mixpanel tweak value, then picks the first real screen on a
 * background thread. Onboarded, logged-in users go to the loader when content needs updating;
 * otherwise the data is synced and they go to the dashboard. Everyone else goes to the onboarding
 * value pages, and the splash stays up at least three seconds from the start of routing.
 */
package com.EvmeVan.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.onboarding.valuepages.ValuesPagesActivity;
import com.appsflyer.AppsFlyerLib;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

import java.util.Calendar;

public class SplashScreenActivity extends LtgActivity {

    /**
     * Integer tweak "scur_location" with a default of 0; onCreate copies its value into
     * LocalStorage as "phone_auth_tweak".
     */
    private Tweak<Integer> SecureTweak = MixpanelAPI.intTweak("scur_location", 0);

    /**
     * Keeps a later onStart, e.g. after returning to the activity, from starting a second routing
     * thread.
     */
    private boolean routingStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        LocalStorage.getInstance().set("phone_auth_tweak", SecureTweak.get());

        new AnalyticsEvent("Loader").send();
    }

    @Override
    protected void onStart() {
        super.onStart();


        // Tracking and routing run on a new thread started on the first onStart; only the final
        // navigation is posted back to the main thread.
        if (routingStarted) {
            return;
        }
        routingStarted = true;
        new Thread(new Runnable() {
            public void run() {
                AppsFlyerLib.sendTracking(getApplicationContext());
                goToNextPage();
            }
        }).start();
    }

    private void goToNextPage(){
        long startTime = Calendar.getInstance().getTimeInMillis();

        User user = User.singleton.get();
        final Intent intent = new Intent();

        // The dashboard and loader paths need both finished onboarding and a logged-in user;
        // failing either leads to the value pages with a non-forced content load.
        if(user.is_done_onboarding.getValue() && getUserInfo().isUserLoggedIn()) {
            if(LtgDatabase.getInstance().checkIfNeedToUpdated()) {
                LtgDatabase.getInstance().loadContent(true);
                intent.setClass(this, LoaderActivity.class);
            }
            else{
                LtgApp.getInstance().syncData();
                // This runs on the routing thread, so the blocking user-data refresh finishes
                // before the splash moves on.
                LtgApp.getInstance().updateUserAppData();
                // refresh user info
                User.singleton.updateWithStripe(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                intent.setClass(this, DashboardActivity.class);
            }
        }
        else {
            LtgDatabase.getInstance().loadContent(false);
            intent.setClass(this, ValuesPagesActivity.class);
        }

        long endTime = Calendar.getInstance().getTimeInMillis();
        // Keeps the splash up for at least 3000 ms from the start of routing. Example: routing
        // took 1200 ms, so delay = 1800; if it took 3500 ms the result is -500, clamped to 0.
        int delay = (int) ((startTime + 3000L) - endTime);
        if(delay <= 0) {
            delay = 0;
        }

        // Posted to the main looper because starting the next activity and finishing this one must
        // happen on the UI thread.
        Handler handler = new Handler(getMainLooper());
        Runnable goNextAction = new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                SplashScreenActivity.this.finish();
            }
        };
        handler.postDelayed(goNextAction, delay);
    }

    @Override
    protected boolean showInAppMessage() {
        return false;
    }

    @Override
    public void showUpdateVersionDialog() {

    }


}

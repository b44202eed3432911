package com.EvmeVan.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Registers this install for GCM pushes, off the main thread, and hands the token to every
 * analytics backend, which push through it. LtgApp starts it at each app start.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            AnalyticsEvent.registerPush(token);
        } catch (IOException e) {
            // Registration is tried again at the next app start.
            Log.e("Ready4", "GCM registration failed: " + e.getMessage());
        }
    }
}

package com.EvmeVan.analytics;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;
import io.intercom.android.sdk.push.IntercomPushClient;

/**
 * Intercom, the support messenger. It is set up on demand, before the messenger opens: the SDK is
 * initialised, the signed-in user registered by email, and the push token handed over so that
 * replies arrive as pushes.
 */
public class IntercomAnalytics {

    public void init() {
        Intercom.initialize(LtgApp.getInstance(), LtgApp.getInstance().getString(R.string.intercom_api_key),
                LtgApp.getInstance().getString(R.string.intercom_app_id));
    }

    public void identify(User usr, boolean is_first_login) {
        Intercom.client().registerIdentifiedUser(Registration.create().withEmail(usr.email.getValue()));
    }

    public void registerPush(String token) {
        new IntercomPushClient().sendTokenToIntercom(LtgApp.getInstance(), token);
    }
}

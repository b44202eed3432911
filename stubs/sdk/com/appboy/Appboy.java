// Stand-in for the Appboy SDK (not served by any registry): configures nothing and sends nothing.
package com.appboy;

import android.content.Context;

import com.appboy.configuration.AppboyConfig;
import com.appboy.models.outgoing.AppboyProperties;

public class Appboy {
    private static final Appboy INSTANCE = new Appboy();
    private final AppboyUser user = new AppboyUser();
    private String pushToken;

    public static void configure(Context context, AppboyConfig config) {}

    public static Appboy getInstance(Context context) { return INSTANCE; }

    public void changeUser(String userId) {}

    public AppboyUser getCurrentUser() { return user; }

    /**
     * Drops the event, whereas the Appboy SDK records it and sends it to its servers.
     */
    public void logCustomEvent(String name, AppboyProperties properties) {}

    public void registerAppboyPushMessages(String token) { pushToken = token; }

    public String getAppboyPushMessageRegistrationId() { return pushToken; }

    public void requestImmediateDataFlush() {}

    public void requestInAppMessageRefresh() {}
}

package com.EvmeVan.analytics;

import com.EvmeVan.app.LtgApp;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

import java.util.Date;

/**
 * The app's remote A/B values, as Mixpanel tweaks. Each getter returns the value of the user's
 * experiment, or the default below until Mixpanel sends one. Java reaches the single instance
 * through getInstance(), Kotlin through TweakManager.instance.
 */
public class TweakManager {

    private static final Tweak<Boolean> premiumRequiredTweak = MixpanelAPI.booleanTweak("prm_req", true);
    /**
     * Users created after this date (ms since the epoch; default 1 January 2017 UTC) must buy
     * premium when it is required. Older users keep free access.
     */
    private static final Tweak<Long> inAppActivationDateTweak = MixpanelAPI.longTweak("iap_date", 1483228800000L);
    /**
     * 0 the web pricing page, 1 the native offer, 2 the plan cards.
     */
    private static final Tweak<Integer> inAppOfferTweak = MixpanelAPI.intTweak("iap_offer", 1);
    /**
     * Position of the first locked element on the road: 4 leaves the first three free.
     */
    private static final Tweak<Integer> lockIndexTweak = MixpanelAPI.intTweak("lock_idx", 4);
    /**
     * Minutes before a registered webinar at which reminders go off, comma separated.
     */
    private static final Tweak<String> webinarNotificationTweak = MixpanelAPI.stringTweak("wbnr_ntf", "60,30");
    /**
     * School matcher question order: 1 (A, the default order), 2 (B) or 3 (C).
     */
    private static final Tweak<Integer> schoolMatcherOrderTweak = MixpanelAPI.intTweak("sm_order", 1);
    private static final Tweak<Boolean> onlineCourseOfferedTweak = MixpanelAPI.booleanTweak("onl_crs", true);

    public static final TweakManager instance = new TweakManager();

    public static TweakManager getInstance() {
        return instance;
    }

    /**
     * Joins the experiments of the user just identified, so the tweaks take that user's values.
     */
    public void refresh() {
        MixpanelAPI.getInstance(LtgApp.getInstance(), LtgApp.getInstance().getMixPanelToekn()).getPeople().joinExperimentIfAvailable();
    }

    public boolean isPremiumRequired() {
        return premiumRequiredTweak.get();
    }

    public Date getInAppActivationDate() {
        return new Date(inAppActivationDateTweak.get());
    }

    public int getInAppOffer() {
        return inAppOfferTweak.get();
    }

    public int getLockIndex() {
        return lockIndexTweak.get();
    }

    public String getWebinarNotification() {
        return webinarNotificationTweak.get();
    }

    public int getSchoolMatcherOrder() {
        return schoolMatcherOrderTweak.get();
    }

    public boolean isOnlineCourseOffered() {
        return onlineCourseOfferedTweak.get();
    }
}

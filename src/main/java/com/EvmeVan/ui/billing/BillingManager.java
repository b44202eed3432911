/*
 * Wraps one shared BillingProcessor in a singleton that starts in-app purchases, checks their
 * results and reports the outcome. A screen calls startPurchaseActivity, which records the source
 * and opens BillingActivity. purchase hands a product id to the processor, and the result comes
 * back through onActivityResult into onProductPurchased. A valid purchase is logged to AppsFlyer
 * and Facebook; verifyPurchase then either marks the user premium at once or first registers a
 * subscription plan on the server. Outcomes are posted as sticky BillingResponse events on the
 * default EventBus, while the cached isPremium flag and productName hold state that the getters
 * read.
 */
package com.EvmeVan.ui.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.analytics.TweakManager;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.AsyncHttpHelper;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements BillingProcessor.IBillingHandler {

    /**
     * Records which screen opened the purchase flow; each value also picks the analytics event
     * sent when the flow starts.
     */
    public enum PurchaseSource {
        HamburgerMenu, Test, Lesson, Quiz, Analytics, Topics, Deeplink;

        /**
         * Lesson and Quiz map to the same event text. Deeplink has no case and falls through to
         * return null.
         */
        public String getAnalyticsEvent() {
            switch (this) {
                case HamburgerMenu:
                    return "Tap On Upgrade Hamburger Menu ApB";
                case Test:
                    return "Tap On Locked Test ApB";
                case Lesson:
                    return "Tap On Locked Element ApB";
                case Quiz:
                    return "Tap On Locked Element ApB";
                case Analytics:
                    return "Tap On Locked Lesson Analytics ApB";
                case Topics:
                    return "Tap On Locked Lesson Topics ApB";
            }

            return null;
        }
        /**
         * Display text comes from the constant name via Util.splitCamelCase, not from the event
         * string.
         */
        @Override
        public String toString() {
            return Util.splitCamelCase(name());
        }

    }

    /**
     * Request code that BillingActivity is started with; callers match it in their own
     * onActivityResult.
     */
    public static final int REQUEST_BILLING = 2435;

    /**
     * Built eagerly when the class loads, so the BillingProcessor exists before any caller asks
     * for it, and it is tied to the application context rather than to an activity.
     */
    private static BillingManager ourInstance = new BillingManager();

    public static BillingManager getInstance() {
        return ourInstance;
    }

    public static class BillingResponse {
        @Nullable
        public String accessToken;

        @Nullable
        public Throwable error;

        public BillingResponse(String token, Throwable error) {
            this.accessToken = token;
            this.error = error;
        }
    }

    /**
     * Read from app resources during class initialization, so LtgApp.getInstance() must already be
     * available the first time BillingManager is touched.
     */
    private static final String LICENSE = LtgApp.getInstance().getString(R.string.license);

    private static final String MERCHANT_ID = "MERCHANT_ID_PLACEHOLDER";

    private BillingProcessor billingProcessor;
    /**
     * Stays Deeplink until startPurchaseActivity replaces it.
     */
    private PurchaseSource purchaseSource = PurchaseSource.Deeplink;
    /**
     * Boxed so that null means "not worked out yet"; isPremium fills it lazily and verifyPurchase
     * sets it to true.
     */
    private Boolean isPremium;


    /**
     * Each constant carries the store product id that toString returns, and that string is what
     * gets passed to the billing processor.
     */
    public enum ProductId {
        MOBILE_PACKAGE("test_ab"), WEB_PACKAGE("web_package"), COURSE_PACKAGE("course_package");

        private String name;

        ProductId(String string) {
            name = string;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Product id of the last purchase handed to verifyPurchase; empty until then.
     */
    private String productName = "";

    private BillingManager() {
        billingProcessor = new BillingProcessor(LtgApp.getInstance(), LICENSE, MERCHANT_ID, this);
    }

    /**
     * The source is stored before the event is sent and the screen opens, so getPurchaseSource
     * returns it while BillingActivity is showing.
     */
    public void startPurchaseActivity(LtgActivity activity, PurchaseSource source) {
        purchaseSource = source;
        new AnalyticsEvent(source.getAnalyticsEvent()).send();
        Intent intent = new Intent(activity, BillingActivity.class);
        activity.startActivityForResult(intent, REQUEST_BILLING);
    }


    public PurchaseSource getPurchaseSource() {
        return purchaseSource;
    }

    public String getProductName() {
        return productName;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        event(productId);
        Throwable error;
        if (billingProcessor.isValidTransactionDetails(details)) {
            verifyPurchase(details.purchaseInfo.purchaseData.purchaseToken, productId);
        } else {
            error = new Throwable("InvalidToken");
            onBillingError(-1, error);
        }
    }

    /**
     * Takes price, currency and id from the store listing. The same values go to AppsFlyer as an
     * af_purchase event and to Facebook as a purchase with a BigDecimal amount and a Currency
     * built from the currency code.
     */
    private void event(String productId){
        SkuDetails skuDetails = billingProcessor.getPurchaseListingDetails(productId);
//       APPSFLYER
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue", skuDetails.priceValue);
        eventValue.put("af_content_id", skuDetails.productId);
        eventValue.put("af_currency",  skuDetails.currency);
        AppsFlyerLib.trackEvent(LtgApp.getInstance(), "af_purchase", eventValue);
        AppsFlyerLib.sendTracking(LtgApp.getInstance());
//        facebook
        Bundle params = new Bundle();
        params.putString("fb_content_id", skuDetails.productId);
        AppEventsLogger.newLogger(LtgApp.getInstance()).logPurchase(BigDecimal.valueOf(skuDetails.priceValue.doubleValue()),
                Currency.getInstance(skuDetails.currency),
                params);
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int index, Throwable throwable) {
        Throwable error = new Throwable("Billing error " + index);
        sendEvent(null, error);
    }

    @Override
    public void onBillingInitialized() {

    }

    /**
     * The processor returns its result through the activity's onActivityResult, which has to be
     * forwarded to this class's onActivityResult for onProductPurchased to run.
     */
    public void purchase(Activity activity, String productId) {
        billingProcessor.purchase(activity, productId);
    }

    public void purchase(Activity activity) {
        purchase(activity, ProductId.MOBILE_PACKAGE.toString());
    }

    /**
     * Returns whether the processor recognised and handled the result, so callers can skip their
     * own handling when it is true.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return billingProcessor.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * A product with no UserPlan is treated as premium straight away. A product with a plan first
     * checks the server, then POSTs a non-recurring subscription with the free coupon and the plan
     * number. On success the user is reloaded through updateWithStripe before premium is set and
     * the token is posted.
     */
    public void verifyPurchase(final String accessToken, final String productId) {
        productName = productId;
        User.UserPlan purchase = User.UserPlan.get(productId);
        if (purchase == null) {
            isPremium = true;
            AnalyticsEvent.identify(User.singleton.get(), false);
            sendEvent(accessToken, null);
        } else {
            LtgApp.getInstance().checkServerStatus(new LtgApp.OnServerMaintenanceListener() {
                @Override
                public void onServerConnected() {
                    try {
                        JSONObject params = new JSONObject();
                        params.put("coupon",LtgApp.getInstance().getString(R.string.free_stripe_coupon));
                        params.put("is_recurring", false);
                        params.put("plan", User.UserPlan.get(productId).getPlanNumber());
                        // The v2 endpoint comes from replacing "v1" in the server URL.
                        AsyncHttpHelper.getInstance().add(LtgApp.getInstance().getServerUrl().replace("v1", "v2"), "subscription/", params, new AsyncHttpHelper.HttpPostCallback() {
                            @Override
                            public void onSuccess(String response) {
                                User.singleton.updateWithStripe(new Runnable() {
                                    @Override
                                    public void run() {
                                        isPremium = true;
                                        AnalyticsEvent.identify(User.singleton.get(), false);
                                        sendEvent(accessToken, null);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(String error) {
                                // If the failure body is JSON, its "message" field is posted; any
                                // other body is posted as raw text.
                                try {
                                    JSONObject reader = new JSONObject(error);
                                    error = reader.getString("message");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Throwable throwable = new Throwable(error);
                                sendEvent(accessToken, throwable);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onServerMaintenance() {
                    super.onServerMaintenance();
                    Throwable error = new Throwable("No Network");
                    sendEvent(null, error);
                }
            });
        }
    }

    /**
     * Posted as sticky, so a subscriber that registers after the post still receives the latest
     * BillingResponse.
     */
    private void sendEvent(String accessToken, Throwable error) {
        EventBus.getDefault().postSticky(new BillingResponse(accessToken, error));
    }

    public String getAccessToken() {
        return getAccessToken(ProductId.MOBILE_PACKAGE);
    }

    /**
     * Reloads owned purchases from Google on every call, then returns the purchase token, or null
     * when the product is not owned.
     */
    public String getAccessToken(ProductId productId) {
        billingProcessor.loadOwnedPurchasesFromGoogle();
        return billingProcessor.isPurchased(productId.toString()) ?
                billingProcessor.getPurchaseTransactionDetails(productId.toString()).purchaseInfo.purchaseData.purchaseToken :
                null;
    }

    /**
     * Falls back to an empty string when no listing details are available.
     */
    public String getPrice(ProductId productId) {
        SkuDetails subscriptionListingDetails = getProductDetails(productId.toString());

        return subscriptionListingDetails != null ? subscriptionListingDetails.priceText : "";
    }

    public SkuDetails getProductDetails(String productId) {
        return billingProcessor.getPurchaseListingDetails(productId);
    }

    public boolean isPurchaseRequired() {
        return isPurchaseRequired(User.singleton.get());
    }

    /**
     * The remote switch is checked first; when premium is not required, no user needs to buy.
     */
    public boolean isPurchaseRequired(User user) {
        boolean isRequired = TweakManager.getInstance().isPremiumRequired();
        if (!isRequired) {
            return false;
        }

        return isUserRequiredPurchase(user);
    }

    /**
     * Only users created strictly after the activation date must buy; a user created at exactly
     * that moment gets false.
     */
    public boolean isUserRequiredPurchase(User user) {
        Date userCreationDate = Util.parseDate(user.creation_date.getValue(), true);
        Date activationDate = TweakManager.getInstance().getInAppActivationDate();

        return userCreationDate.after(activationDate);
    }

    /**
     * The cached flag is worked out once. When a purchase is required it is true only if the
     * mobile package is owned; otherwise it is true. A plan number above the Trial plan makes the
     * result true even when the flag is false.
     */
    public boolean isPremium() {
        if (isPremium == null) {
            isPremium = isPurchaseRequired() ? getAccessToken() != null : true;
        }

        Integer userPlan = User.singleton.get().plan.getValue();
        return isPremium || (userPlan != null && userPlan > User.UserPlan.Trial.getPlanNumber());
    }

    /**
     * Releases the shared processor held by the singleton.
     */
    public void onDestroy() {
        billingProcessor.release();
    }
}

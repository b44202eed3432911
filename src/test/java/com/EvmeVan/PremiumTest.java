package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.user.User;
import com.EvmeVan.notifications.PreNotificationActivity;
import com.EvmeVan.ui.analytics.AnalyticsActivity;
import com.EvmeVan.ui.billing.BillingActivity;
import com.EvmeVan.ui.billing.BillingManager;
import com.EvmeVan.ui.billing.BillingTranslucentActivity;
import com.EvmeVan.ui.billing.PackageOffer;
import com.EvmeVan.ui.billing.PackagesView;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.HamburgerMenuFragment;
import com.EvmeVan.ui.main.HamburgerMenuItem;
import com.EvmeVan.ui.test.TestIntroActivity;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweaks;
import com.quaroren.RoadView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import billing.PlayBillingService;

/** The premium offer, the purchase through the billing stand-in, and what a paid plan opens. */
public class PremiumTest extends AppTestBase {

    /** The app on a device whose store account owns the mobile package: the tests' one way to a paid store. */
    public static class PaidApp extends TestLtgApp {
        @Override
        protected PlayBillingService play() {
            return new PlayBillingService() {
                @Override
                protected List<String> owned(String type) {
                    return type.equals("inapp") ? Collections.singletonList("{\"orderId\":\"GPA.1\",\"productId\":\"test_ab\","
                            + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"paid\"}") : super.owned(type);
                }
            };
        }
    }

    private DashboardActivity dashboard;

    /** A new user on the dashboard, with the road settled. */
    private void onDashboard(String email) throws ClassNotFoundException {
        dashboard = dashboard(email);
        idleFor(1500);
    }

    /** The sixth road step: a lesson past the free ones. */
    private View sixthStep() {
        return ((RoadView) dashboard.findViewById(R.id.study_road)).getStep(5).getView();
    }

    private boolean lockShown() {
        return sixthStep().findViewById(R.id.lock_icon).getVisibility() == View.VISIBLE;
    }

    /** The side menu's items by title, read from its list (the drawer stays closed). */
    private Map<String, View> menu() {
        Map<String, View> items = new LinkedHashMap<>();
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof HamburgerMenuFragment)) continue;
            ViewGroup list = f.getView().findViewById(R.id.option_list);
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i) instanceof HamburgerMenuItem)
                    items.put(((HamburgerMenuItem) list.getChildAt(i)).getHamburgerDataItem().getTitle(), list.getChildAt(i));
        }
        return items;
    }

    /** The offer Mixpanel's experiment picks: 0 the web pricing page, 1 the native offer, 2 the plan cards. */
    private static void offer(int type) {
        ((Tweaks) ReflectionHelpers.getStaticField(MixpanelAPI.class, "sSharedTweaks")).set("iap_offer", type);
    }

    /** Hands the closed offer's result to the screen that asked for it, as the system does. */
    private static void closed(BillingActivity offer, Activity caller) {
        assertTrue(offer.isFinishing());
        shadowOf(caller).receiveResult(offer.getIntent(), shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLockedStepOffersPremiumAndBuyingEndsWithTheUserStillFree() throws Exception {
        onDashboard("free@mail.example");
        assertTrue(lockShown());
        sixthStep().performClick();
        BillingActivity offer = next(BillingActivity.class);
        assertEquals("Only $19.99", text(offer, R.id.price));
        // The offer says what premium opens.
        List<String> unlocks = new ArrayList<>();
        for (View line : all(offer.findViewById(R.id.promotion_list), v -> v instanceof TextView)) {
            assertSeen(line);
            unlocks.add(((TextView) line).getText().toString());
        }
        assertEquals(Arrays.asList("Every lesson, with its flashcards and practice sets", "Timed full and custom tests"), unlocks);
        clickCalling(offer, "purchase");
        // The store's sheet ends without a purchase: the spinner goes and the offer stays.
        idleUntil(() -> !offer.findViewById(R.id.progress_layout).isShown());
        assertFalse(offer.isFinishing());
        assertFalse(LocalStorage.getInstance().getBoolean("purchase_flow_started", true));
        // A purchase handed back with a signature the app's license key does not verify buys nothing.
        Intent forged = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk")
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"test_ab\",\"purchaseToken\":\"forged\",\"purchaseState\":0}");
        ReflectionHelpers.callInstanceMethod(offer, "onActivityResult", ClassParameter.from(int.class, 32459),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, forged));
        idleFor(500);
        assertFalse(offer.isFinishing());

        offer.onBackPressed();
        closed(offer, dashboard);
        idleFor(1000);
        assertTrue(lockShown());
        assertFalse(BillingManager.getInstance().isPremium());
        menu().get("Upgrade").performClick();
        assertEquals("BillingActivity", started());
    }

    @Test
    @Config(application = PaidApp.class)
    public void aPaidUserOpensTheLockedLessonAndTheTestAndHasNoUpgrade() throws Exception {
        onDashboard("paid@mail.example");
        assertFalse(lockShown());
        sixthStep().performClick();
        idleFor(500);
        assertNull(shadowOf(app).getNextStartedActivity());
        analyticsLesson().performClick();
        assertEquals("PracticeSelectorActivity", started());
        click(dashboard.findViewById(R.id.test_button));
        next(TestIntroActivity.class);
        idleFor(500);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(menu().containsKey("Upgrade"));
    }

    @Test
    public void afterACancelledBuyTheWebOfferCarriesTheUsersTokenAndAPlanBoughtThereOpensTheContentAndTheTest() throws Exception {
        onDashboard("web@mail.example");
        // The user first leaves the store's sheet of the native offer without buying.
        sixthStep().performClick();
        BillingActivity first = next(BillingActivity.class);
        clickCalling(first, "purchase");
        idleUntil(() -> !first.findViewById(R.id.progress_layout).isShown());
        first.onBackPressed();
        closed(first, dashboard);
        offer(0);
        menu().get("Upgrade").performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        BillingActivity offer = next(BillingActivity.class);
        WebView page = offer.findViewById(R.id.purchase_web_view);
        idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        JsonObject token = backend.outbox.get(backend.outbox.size() - 1);
        assertEquals("https://SAT.prepapp.example/plans-and-pricing?token=" + token.get("token").getAsString(), shadowOf(page).getLastLoadedUrl());

        // The page's web (Stripe) purchase subscribes the user to a plan on the server, then loads its success address.
        HttpURLConnection subscribe = (HttpURLConnection) new URL(backend.url().replace("v1", "v2") + "subscription/").openConnection();
        subscribe.setRequestMethod("POST");
        subscribe.setDoOutput(true);
        subscribe.setRequestProperty("Authorization", "ApiKey web@mail.example:" + LocalStorage.getInstance().get("user_api_key"));
        subscribe.getOutputStream().write(("{\"coupon\":\"" + app.getString(R.string.free_stripe_coupon)
                + "\",\"is_recurring\":false,\"plan\":" + User.UserPlan.Premium.getPlanNumber() + "}").getBytes());
        assertEquals(201, subscribe.getResponseCode());
        shadowOf(page).getWebViewClient().onLoadResource(page, "https://SAT.prepapp.example/purchase-success");
        idleUntil(offer::isFinishing);
        assertEquals(User.UserPlan.Premium.getPlanNumber(), (int) User.singleton.get().plan.getValue());
        closed(offer, dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        idleUntil(() -> !lockShown());
        idleFor(1500);
        assertFalse(menu().containsKey("Upgrade"));
        // The cancelled buy's error is not handed again to the premium user: no "Purchase not verified", the test opens.
        String notVerified = app.getString(R.string.billing_invalid_token_title);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
                && notVerified.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
        click(dashboard.findViewById(R.id.test_button));
        TestIntroActivity intro = next(TestIntroActivity.class);
        idleFor(500);
        assertFalse(intro.isFinishing());
    }

    @Test
    public void theTestTheAnalyticsAndTheDeepLinkAskForTheOfferWhichShowsThePlansOrFallsBack() throws Exception {
        onDashboard("doors@mail.example");
        // The test intro asks at once, and closes when the offer ends unpaid.
        click(dashboard.findViewById(R.id.test_button));
        TestIntroActivity intro = next(TestIntroActivity.class);
        BillingActivity offer = next(BillingActivity.class);
        offer.onBackPressed();
        closed(offer, intro);
        assertTrue(intro.isFinishing());

        analyticsLesson().performClick();
        assertEquals("BillingActivity", started());

        // The deep link, with the plan cards: the plans the server lists, at the store's prices.
        offer(2);
        Robolectric.buildActivity(PreNotificationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("prep4sat://open/purchase/premium"))).setup();
        PackagesView cards = next(BillingActivity.class).findViewById(R.id.packages);
        idleUntil(() -> !cards.getPackages().isEmpty());
        List<String> plans = new ArrayList<>();
        for (PackageOffer plan : cards.getPackages()) plans.add(plan.getTitle().trim() + " " + plan.getPrice());
        assertEquals(Arrays.asList("Mobile $29.99", "Premium $49.99"), plans);
        // ?direct=true buys at once, with no offer on screen; the buy ends without a purchase and its unseen screen closes.
        // The link is tapped outside the app: the system has paused the app's screens.
        for (Activity shown : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
        Robolectric.buildActivity(PreNotificationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("prep4sat://open/purchase/premium?direct=true"))).setup();
        BillingTranslucentActivity direct = next(BillingTranslucentActivity.class);
        idleFor(500);
        assertTrue(direct.isFinishing());
        assertNull(EventBus.getDefault().getStickyEvent(BillingManager.BillingResponse.class));
        assertFalse(BillingManager.getInstance().isPremium());

        // Without the server's token the web offer falls back to the native one.
        offer(0);
        backend.stop();
        menu().get("Upgrade").performClick();
        BillingActivity fallback = next(BillingActivity.class);
        idleUntil(() -> text(fallback, R.id.price).equals("Only $19.99"));
    }

    /** The analytics screen's first lesson of the last section: past the free lessons. */
    private View analyticsLesson() {
        click(dashboard.findViewById(R.id.analytics_button));
        AnalyticsActivity analytics = next(AnalyticsActivity.class);
        idleFor(1500);
        List<View> sections = all(analytics.getWindow().getDecorView(), v -> v.getId() == R.id.lessons_container);
        return ((ViewGroup) sections.get(sections.size() - 1)).getChildAt(0);
    }

}

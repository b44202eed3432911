/*
 * Shows the premium offer screen in a form chosen by the TweakManager offer value, and completes
 * the purchase either through BillingManager's Play flow or through a web page. Offer 1 is a
 * static promotion with a purchase button. Offer 0 fetches a token and loads a purchase web page
 * with it. Offer 2 fetches plans and lists those BillingManager has product details for. If either
 * request fails, the screen falls back to the static promotion through loadContentView(1). The
 * LocalStorage flag "purchase_flow_started" is set when a purchase starts, and is cleared on
 * billing errors and on finish.
 */
package com.EvmeVan.ui.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.analytics.TweakManager;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.databinding.ActivityBillingBinding;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.view.ContactUsDialog;
import com.EvmeVan.util.Util;
import com.anjlab.android.iab.v3.SkuDetails;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that can handle a purchase using the android billing API.
 */
public class BillingActivity extends LtgActivity {

    /**
     * Null until loadContentView runs, which is why purchase and onBillingResponse check it first.
     */
    ActivityBillingBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadContentView(TweakManager.getInstance().getInAppOffer());
    }

    protected void loadContentView(final int type) {
        // Each call inflates a fresh layout and sends another "In App Offer Page" event, so the
        // failure fallbacks repeat both.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_billing);
        setTitle(R.string.billing_activity_title);
        new AnalyticsEvent("In App Offer Page").set("Source", BillingManager.getInstance().getPurchaseSource().toString()).set("Type", "Offer " + TweakManager.getInstance().getInAppOffer()).send();

        // Only this branch reads the type argument; the other two read the TweakManager value
        // again. When a fallback passes 1, this branch runs. For any offer value other than 0, 1
        // or 2, only the bare layout is shown.
        if (type == 1) {
            // The price shown is BillingManager's price for the mobile package, formatted into the
            // promotion string.
            binding.price.setText(getString(R.string.promotion_price, BillingManager.getInstance().getPrice(BillingManager.ProductId.MOBILE_PACKAGE)));

            binding.getRoot().setBackgroundColor(Util.getCompatColor(this, R.color.light_blue));
            binding.icon.setImageResource(R.drawable.premium_lock_white);
            binding.title.setTextColor(Util.getCompatColor(this, android.R.color.white));
            binding.title.setVisibility(View.GONE);
            binding.price.setTextColor(Util.getCompatColor(this, R.color.white_opacity_75));
            binding.purchaseButton.setTextColor(Util.getCompatColor(this, R.color.light_blue));
            binding.purchaseButton.setBackgroundResource(R.drawable.btn_white_no_border);

            // Clearing the list first means it always holds exactly one promotion view, however
            // many times this runs.
            binding.promotionList.removeAllViews();
            View view = LayoutInflater.from(this).inflate(R.layout.promotion_text_layout, binding.promotionList, false);
            binding.promotionList.addView(view);
            binding.purchaseWebView.setVisibility(View.GONE);

        } else if (TweakManager.getInstance().getInAppOffer() == 0) {
            // Show webpage with the token embedded in a query string
            binding.progressLayout.setVisibility(View.VISIBLE);
            // The token request authenticates with an "ApiKey email:key" header, built from the
            // signed-in user's email and the stored "user_api_key".
            Ion.with(this)
                    .load("POST", LtgApp.getInstance().getServerUrl() + "utilities/generate-token")
                    .setHeader("Authorization", "ApiKey " + User.singleton.get().email.getValue() + ":" + LocalStorage.getInstance().get("user_api_key"))
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            if (e != null) {
                                binding.progressLayout.setVisibility(View.GONE);
                                Fabric.getLogger().e("PrepApp", "Generating purchase token failed", e);
                                // This call rebuilds the whole screen as the static offer,
                                // including a new binding.
                                loadContentView(1);

                            } else {
                                binding.purchaseWebView.setVisibility(View.VISIBLE);
                                binding.purchaseWebView.getSettings().setJavaScriptEnabled(true);
                                binding.purchaseWebView.setWebViewClient(new WebViewClient() {

                                    @Override
                                    public void onLoadResource(WebView view, String url) {
                                        super.onLoadResource(view, url);
                                        // Every resource the page loads is checked. A URL
                                        // containing "purchase-success" marks a completed web
                                        // purchase, so the user record is refreshed before the
                                        // purchase event is sent and the activity closes.
                                        if (url.contains("purchase-success")) {
                                            // Someone just bought premium
                                            binding.progressLayout.setVisibility(View.VISIBLE);
                                            User.singleton.updateWithStripe(new Runnable() {
                                                @Override
                                                public void run() {
                                                    completePurchaseEvent();
                                                    finish();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        super.onPageFinished(view, url);
                                        binding.progressLayout.setVisibility(View.GONE);
                                    }
                                });
                                // The %1$S conversion inserts the test_name string in upper case.
                                // The next line appends the server's "token" value after "token=".
                                String url = String.format("https://%1$S.prepapp.example/plans-and-pricing?token=", getString(R.string.test_name));
                                binding.purchaseWebView.loadUrl(url + result.getResult().get("token").getAsString());
                            }
                        }
                    });
        } else if(TweakManager.getInstance().getInAppOffer() == 2) {
            // Show Packages
            binding.packagesLayout.setVisibility(View.VISIBLE);
            binding.progressLayout.setVisibility(View.VISIBLE);
            binding.packagesTitle.setText(getString(R.string.packages_title, getString(R.string.test_name)));
            // Every "v1" in the server URL becomes "v2". For example, a base ending in "/v1/"
            // gives ".../v2/plan".
            Ion.with(this)
                    .load(LtgApp.getInstance().getServerUrl().replace("v1", "v2") + "plan")
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            if (e != null) {
                                binding.progressLayout.setVisibility(View.GONE);
                                Fabric.getLogger().e("PrepApp", "Generating plans", e);
                                loadContentView(1);

                            } else {
                                List<PackageOffer> packages = new ArrayList<>();
                                JsonArray plans = result.getResult().getAsJsonArray("results");
                                for(int i = 0; i < plans.size(); i++) {
                                    JsonObject plan = plans.get(i).getAsJsonObject();
                                    // Plan ids are lowercased before the lookup. Plans with no
                                    // SkuDetails in BillingManager are left out of the list.
                                    String id = plan.get("id").getAsString().toLowerCase();
                                    SkuDetails details = BillingManager.getInstance().getProductDetails(id);
                                    if(details != null) {
                                        // The title keeps only the text before its first "(", so
                                        // "Premium (App)" becomes "Premium " with a trailing
                                        // space. The third argument is always null.
                                        packages.add(new PackageOffer(
                                                details.priceText,
                                                details.title.split("\\(")[0],
                                                null,
                                                details.description,
                                                details.productId
                                                ));
                                    }
                                }

                                binding.packages.setPackages(packages);
                                binding.progressLayout.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    /**
     * An on click action that will start the purchase process for the given product with Google play.
     *
     * @param view button that was clicked.
     */
    public void purchase(View view) {
        // Set before the Play flow starts. finish and any billing error clear it again.
        LocalStorage.getInstance().set("purchase_flow_started", true);

        if (binding != null) {
            binding.progressLayout.setVisibility(View.VISIBLE);
        }

        // This button always buys the mobile package, whichever offer layout is shown.
        BillingManager.getInstance().purchase(this, BillingManager.ProductId.MOBILE_PACKAGE.toString());
        new AnalyticsEvent("Purchase Clicks").set("Source", BillingManager.getInstance().getPurchaseSource()).send();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingManager sees the result first. The base class gets it only when BillingManager
        // reports it did not handle it.
        if (!BillingManager.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        LocalStorage.getInstance().set("purchase_flow_started", false);
        // Every finish reports RESULT_OK, whether or not a purchase completed.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public void onBillingResponse(final BillingManager.BillingResponse response) {
        // The response arrives as a sticky event. Removing it keeps it from being delivered again
        // to a later subscriber.
        EventBus.getDefault().removeStickyEvent(response);
        if (binding != null) {
            binding.progressLayout.setVisibility(View.GONE);
        }

        if (response.error != null) {
            Log.e("PrepApp", response.error.getMessage());
            // Only an "InvalidToken" error shows a dialog, whose contact button passes the
            // response's access token to support. Other errors are only logged.
            if (response.error.getMessage().contains("InvalidToken")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.billing_invalid_token_title)
                        .setMessage(getString(R.string.billing_invalid_token))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.contact_us_cta, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                contactSupport(response.accessToken);
                            }
                        })
                        .show();
            }
            // Cleared on every error path, whether or not the dialog was shown.
            LocalStorage.getInstance().set("purchase_flow_started", false);

        } else {
            completePurchaseEvent();
            finish();
        }
    }

    private void completePurchaseEvent() {
        // Sets the "Premium" profile attribute to the purchase source. This event object is used
        // only for the attribute and is not sent.
        new AnalyticsEvent("").setProfileAttribute("Premium", BillingManager.getInstance().getPurchaseSource().toString());
        new AnalyticsEvent("Purchase Complete").set("Source", BillingManager.getInstance().getPurchaseSource().toString()).set("Plan", BillingManager.getInstance().getProductName()).send();
    }

    private void contactSupport(String accessToken) {
        // The support message carries the failed response's access token and the mobile package
        // product id.
        HashMap<String, String> extraDetails = new HashMap<>();
        extraDetails.put("Access Token", accessToken);
        extraDetails.put("Product ID", BillingManager.ProductId.MOBILE_PACKAGE.toString());

        ContactUsDialog.ContactUsDetails details = new ContactUsDialog.ContactUsDetails(getResources().getString(R.string.contact_us_cta),
                R.drawable.ic_flag,
                getResources().getString(R.string.contact_us_cta),
                getResources().getString(R.string.contact_us_cta),
                getString(R.string.contact_email_back_body, User.singleton.get().first_name.getValue()),
                extraDetails);
        ContactUsDialog.newInstance(details).show(getSupportFragmentManager(), "contact us");
    }

    /**
     * Overridden with an empty body, so this screen runs no premium check of its own.
     */
    @Override
    protected void checkPremium() {
    }
}

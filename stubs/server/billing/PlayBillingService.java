package billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play's in-app billing service, which this machine lacks: the IInAppBillingService that
 * anjlab's BillingProcessor binds to (action com.android.vending.billing.InAppBillingService.BIND, package
 * com.android.vending). It answers as Play does for a user who has paid nothing: billing is supported, the store
 * lists the app's products, nothing is owned, and a buy ends without a purchase (the user leaves the sheet). It
 * signs nothing. Registered for the bind before the app starts, as an installed Play store is (TestLtgApp).
 */
public class PlayBillingService extends IInAppBillingService.Stub {

    static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;

    /** The store listing of the app's in-app products: the mobile package and the plans the backend's `plan` names. */
    private static final String[][] PRODUCTS = {
            {"test_ab", "Mobile package (Prep4SAT)", "Every lesson, quiz and test on your phone", "19990000"},
            {"mobile", "Mobile (Prep4SAT)", "The full course in the app", "29990000"},
            {"premium", "Premium (Prep4SAT)", "The full course with live classes", "49990000"}};

    /** Answers the billing service bind of this application's BillingProcessor with this service. */
    public void register(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this);
    }

    /** The purchase data (JSON) of what the user owns of this type ("inapp" or "subs"): none. */
    protected List<String> owned(String type) {
        return new ArrayList<>();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String[] p : PRODUCTS) {
            if (!"inapp".equals(type) || asked == null || !asked.contains(p[0])) continue;
            try {
                long micros = Long.parseLong(p[3]);
                details.add(new JSONObject().put("productId", p[0]).put("type", type).put("title", p[1]).put("description", p[2])
                        .put("price", String.format("$%.2f", micros / 1e6)).put("price_amount_micros", micros)
                        .put("price_currency_code", "USD").toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle reply = response(OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    /** A buy: the user leaves the store's sheet without buying. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = response(OK);
        ArrayList<String> data = new ArrayList<>(owned(type)), skus = new ArrayList<>(), signatures = new ArrayList<>();
        for (String purchase : data) {
            try {
                skus.add(new JSONObject(purchase).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            signatures.add("");
        }
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return OK;
    }

    private static Bundle response(int code) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", code);
        return reply;
    }
}

package com.EvmeVan.ui.billing;

import android.os.Bundle;

public class BillingTranslucentActivity extends BillingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        purchase(null);
    }

    @Override
    protected void loadContentView(int activityLayoutId) {

    }

    /**
     * Nothing of this screen is seen: a buy that ends without a purchase closes it, as a purchase
     * does, unless it shows the invalid-token dialog.
     */
    @Override
    public void onBillingResponse(BillingManager.BillingResponse response) {
        super.onBillingResponse(response);
        if (response.error != null && !response.error.getMessage().contains("InvalidToken")) {
            finish();
        }
    }
}

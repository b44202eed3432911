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
}

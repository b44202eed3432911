package com.EvmeVan;

import com.EvmeVan.app.LtgApp;
import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;

import billing.PlayBillingService;

/**
 * The app as a device starts it: Robolectric creates no manifest content provider before Application.onCreate, and
 * Google Play's billing service (its stand-in) is installed before the app binds to it.
 */
public class TestLtgApp extends LtgApp {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, getPackageName() + ".FacebookInitProvider");
        play().register(this);
        super.onCreate();
    }

    /** The billing service the device has: unpaid. Only tests give another. */
    protected PlayBillingService play() {
        return new PlayBillingService();
    }
}

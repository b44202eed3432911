package com.EvmeVan;

import com.EvmeVan.app.LtgApp;
import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;

/** The app as a device starts it: Robolectric creates no manifest content provider before Application.onCreate. */
public class TestLtgApp extends LtgApp {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, getPackageName() + ".FacebookInitProvider");
        super.onCreate();
    }
}

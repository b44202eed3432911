// Stand-in for the Appboy SDK (not served by any registry): no in-app messages arrive, so none is displayed.
package com.appboy.ui.inappmessage;

import android.content.Context;

import com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener;

public class AppboyInAppMessageManager {
    private static final AppboyInAppMessageManager INSTANCE = new AppboyInAppMessageManager();

    public static AppboyInAppMessageManager getInstance() { return INSTANCE; }

    public void ensureSubscribedToInAppMessageEvents(Context context) {}

    public void setCustomInAppMessageManagerListener(IInAppMessageManagerListener listener) {}

    public boolean requestDisplayInAppMessage() { return false; }
}

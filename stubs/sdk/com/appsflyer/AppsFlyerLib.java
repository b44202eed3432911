// Stand-in for AppsFlyer's old static API (not served; the served 6.x has another API and is not used): tracks and sends nothing, so no conversion data ever arrives.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    public static void setAppsFlyerKey(String key) {}
    public static void setUseHTTPFalback(boolean useHttp) {}
    public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {}
    public static void sendTracking(Context context) {}
    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {}
    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {}
}

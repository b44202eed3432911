// Stand-in for Fabric (not served by any registry): starts no kit; its logger writes to logcat only.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Kit... kits) {}

    public static Logger getLogger() { return Log::e; }
}

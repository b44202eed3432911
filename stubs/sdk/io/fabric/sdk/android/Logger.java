// Stand-in for Fabric (not served by any registry): Fabric's logger.
package io.fabric.sdk.android;

public interface Logger {
    void e(String tag, String msg, Throwable t);
}

// Stand-in for the Appboy SDK (not served by any registry): event properties that go nowhere.
package com.appboy.models.outgoing;

public class AppboyProperties {
    public void addProperty(String key, String v) {}
    public void addProperty(String key, boolean v) {}
    public void addProperty(String key, int v) {}
    public void addProperty(String key, long v) {}
    public void addProperty(String key, double v) {}
}

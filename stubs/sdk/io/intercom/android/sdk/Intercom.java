// Stand-in for the Intercom SDK (not served by any registry): there is no messenger to open.
package io.intercom.android.sdk;

public class Intercom {
    private static final Intercom INSTANCE = new Intercom();

    public static Intercom client() { return INSTANCE; }

    public void displayMessenger() {}
}

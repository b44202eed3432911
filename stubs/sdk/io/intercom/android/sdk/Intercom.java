// Stand-in for the Intercom SDK (not served by any registry): there is no messenger to open.
package io.intercom.android.sdk;

public class Intercom {
    private static final Intercom INSTANCE = new Intercom();

    public static void initialize(android.app.Application application, String apiKey, String appId) {}

    public static Intercom client() { return INSTANCE; }

    public void registerIdentifiedUser(io.intercom.android.sdk.identity.Registration registration) {}

    public void displayMessenger() {}
}

// Stand-in for the Intercom SDK (not served by any registry): there is no messenger to open; it keeps the user the
// app identified and whom the messenger was opened for, as a device would show it.
package io.intercom.android.sdk;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static final Intercom INSTANCE = new Intercom();
    private Registration user;
    private Registration messengerUser;

    public static void initialize(android.app.Application application, String apiKey, String appId) {}

    public static Intercom client() { return INSTANCE; }

    public void registerIdentifiedUser(Registration registration) { user = registration; }

    /** Opens the conversation of the registered user; with none, the SDK shows nothing. */
    public void displayMessenger() { messengerUser = user; }

    /** The user whose messenger was opened last, or null. */
    public Registration getMessengerUser() { return messengerUser; }
}

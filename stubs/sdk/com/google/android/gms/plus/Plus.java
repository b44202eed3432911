// Stand-in for Google+ (play-services-plus, not served by any registry): connects at once; the signed-in person is the device's first Google account, named by its address, with no photo.
package com.google.android.gms.plus;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.plus.model.people.Person;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Plus {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API",
            new Api.AbstractClientBuilder<PlusClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlusClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                    return new PlusClient(looper, callbacks);
                }
            }, new Api.ClientKey<PlusClient>());

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            android.accounts.Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0].name : null;
        }

        // Does nothing in this stub, so getAccountName keeps giving the same first account
        // afterwards; in Google Play services it clears the default account this client chose.
        @Override
        public void clearDefaultAccount(GoogleApiClient client) {}
    };

    public static final People PeopleApi = client -> {
        final String account = AccountApi.getAccountName(client);
        if (account == null) return null;
        return new Person() {
            public Name getName() {
                return new Name() {
                    // The given name is the account address up to its first '@', and the family
                    // name is always null here, while a real Google+ profile gives the names the
                    // person set.
                    public String getGivenName() { return account.split("@")[0]; }
                    public String getFamilyName() { return null; }
                };
            }

            public Image getImage() { return () -> ""; }
        };
    };

    /** A connection that is made at once, on the client's looper, and needs nothing from Google Play services. */
    static class PlusClient implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private boolean connected;

        PlusClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            handler.post(() -> {
                connected = true;
                progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                callbacks.onConnected(null);
            });
        }

        public void disconnect() { connected = false; }
        public boolean isConnected() { return connected; }
        public boolean isConnecting() { return false; }
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {}
        public boolean requiresSignIn() { return false; }
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        public boolean requiresAccount() { return false; }
        public boolean requiresGooglePlayServices() { return false; }
        public boolean providesSignIn() { return false; }
        public Intent getSignInIntent() { return null; }
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}
        public IBinder getServiceBrokerBinder() { return null; }
        public Feature[] getRequiredFeatures() { return new Feature[0]; }
        public String getEndpointPackageName() { return "com.google.android.gms"; }
        public int getMinApkVersion() { return 0; }
        public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}

// Stand-in for Google+ (play-services-plus, not served by any registry): the signed-in Google account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {
    String getAccountName(GoogleApiClient client);

    void clearDefaultAccount(GoogleApiClient client);
}

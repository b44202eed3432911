// Stand-in for the Intercom SDK (not served by any registry): tells Intercom's pushes apart and shows nothing for them.
package io.intercom.android.sdk.push;

import android.app.Application;
import android.os.Bundle;

public class IntercomPushClient {
    public boolean isIntercomPush(Bundle data) { return "intercom_sdk".equals(data.getString("receiver")); }

    public void sendTokenToIntercom(Application application, String token) {}

    public void handlePush(Application application, Bundle data) {}
}

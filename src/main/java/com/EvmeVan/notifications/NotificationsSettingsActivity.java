/*
 * Shows the notification settings screen by setting its title, loading a container layout and
 * placing a NotificationsSettingsFragment in its content view, committing even after state is
 * saved.
 */
package com.EvmeVan.notifications;

import android.os.Bundle;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;

public class NotificationsSettingsActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.notifications_activity);
        setContentView(R.layout.empty_layout);
        getFragmentManager().beginTransaction().replace(R.id.content, new NotificationsSettingsFragment()).commitAllowingStateLoss();

    }
}

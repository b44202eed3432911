/*
 * Turns incoming GCM push messages into system notifications. Intercom pushes go to the Intercom
 * SDK. A message whose "extra" JSON names schools starts a real-time schools load and subscribes
 * the service to EventBus, so that onRealTimeUpdated posts a notification with the first school's
 * image once results arrive. Any other message shows its text, with an optional link. Both
 * notification paths end in showNotification, which wraps the target in a back-stacked
 * PendingIntent, and onDestroy drops the EventBus subscription.
 */
package com.EvmeVan.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.School;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.google.android.gms.gcm.GcmListenerService;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.intercom.android.sdk.push.IntercomPushClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmNotificationsListener extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        String message = null;
        IntercomPushClient intercomPushClient = new IntercomPushClient();
        if (intercomPushClient.isIntercomPush(data)) {
            intercomPushClient.handlePush(getApplication(), data);
        } else {
            if (data.containsKey("extra")) {
                try {
                    // Throws JSONException when "extra" is not a JSON object or has no "schools"
                    // string; the catch below then lets the message fall through to the plain-text
                    // handling.
                    String object = new JSONObject(data.getString("extra")).getString("schools");
                    // A trimmed, lower-cased match against one fixed keyword selects the
                    // no-argument load; any other value is passed to loadRealTime as given.
                    if (object.trim().toLowerCase().equals("eddy")) {
                        SchoolsManager.getInstance().loadRealTime(SchoolsManager.RealTimeCallSource.PUSH);
                    } else {
                        SchoolsManager.getInstance().loadRealTime(object, SchoolsManager.RealTimeCallSource.PUSH);
                    }
                    // Guarded because EventBus rejects a second registration of the same
                    // subscriber; since the handler is sticky, registering also delivers the last
                    // posted RealTimeEvent at once, if there is one.
                    if (!EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().register(this);
                    }
                    // School pushes get no text notification here; theirs comes from
                    // onRealTimeUpdated.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // "mp_message" wins over "a" when both are present; with neither, or with an empty
            // value, no notification is shown.
            if (data.containsKey("mp_message")) {
                message = data.getString("mp_message");
            } else if (data.containsKey("a")) {
                message = data.getString("a");
            }
            String uri = data.getString("uri", null);
            if (!TextUtils.isEmpty(message)) {
                showNotification(message, uri);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true)
    public void onRealTimeUpdated(final SchoolsManager.RealTimeEvent realTimeEvent) {
        // Needs at least one real-time school and a positive selection limit; otherwise the event
        // is ignored.
        if (SchoolsManager.getInstance().getRealTimeSchools().size() > 0 && SchoolsManager.getInstance().getMaxSelectionForRealTime() > 0) {
            final School school = (School) SchoolsManager.getInstance().getRealTimeSchools().get(0);
            final String message = getString(R.string.realtime_notification, school.name.getValue());
            // Ion fetches the building image asynchronously, and the callback posts the
            // notification whatever e holds, so a failed load still gives one, with a null large
            // icon.
            Ion.with(this).load(school.building_image.getValue()).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap result) {
                    new AnalyticsEvent("RealTimeSchoolsResults").set("push", school.name.getValue(), true).send();
                    // The link contains the deep-link prefix, so showNotification routes it to
                    // PreNotificationActivity as a "deep_link" extra.
                    showNotification(message, getString(R.string.deeplink) + "/matcher", result);
                }
            });

        }
    }

    private void showNotification(String message, String uri) {
        showNotification(message, uri, null);
    }

    private void showNotification(String message, String uri, Bitmap largeIcon) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setSmallIcon(R.drawable.ic_notification_head)
                        .setContentTitle(LtgApp.getInstance().getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setLargeIcon(largeIcon)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent resultIntent = new Intent(this, PreNotificationActivity.class);
        // The cast keeps the low 32 bits of the clock; a fresh request code per notification stops
        // FLAG_UPDATE_CURRENT from rewriting the extras of an earlier pending intent.
        int requestCode = (int) System.currentTimeMillis();
        if (!TextUtils.isEmpty(uri)) {
            // Links with the app's deep-link prefix open PreNotificationActivity carrying the
            // link; any other non-empty URI replaces the intent with ACTION_VIEW, handled by
            // whatever app resolves it.
            if (uri.contains(getString(R.string.deeplink))) {
                resultIntent.putExtra("deep_link", uri);
            } else {
                resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            }
        }

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // A fixed id, so each new notification replaces the one still shown under this id instead
        // of stacking.
        int mNotificationId = 234;
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

}

/*
 * Builds and posts the player notification with a custom layout whose play/pause, next and
 * previous buttons send broadcasts to AudioNotificationReceiver. Every update rebuilds the whole
 * notification: updateNotification calls the icon overload, which reuses the stored subtitle and
 * calls the title/subtitle overload. That overload builds the views from the current JcAudioPlayer
 * state and posts them under id 100. While the notification exists, a receiver instance stays
 * registered on the default EventBus to log playback errors, and destroying the notification
 * unregisters it.
 */
package com.EvmeVan.ui.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.EvmeVan.R;
import com.example.jean.jcplayer.JcAudioPlayer;
import com.example.jean.jcplayer.JcNotificationPlayer;

import org.greenrobot.eventbus.EventBus;

public class AudioNotificationPlayer extends JcNotificationPlayer {
    public AudioNotificationPlayer(Context context) {
        super(context);
    }

    /**
     * Kept so that rebuilds through the icon overload, which takes no subtitle, still show the
     * last subtitle.
     */
    private String subtitle;
    /** Receives the player's errors (onError) while the notification is shown. */
    private final AudioNotificationReceiver errorReceiver = new AudioNotificationReceiver();

    @Override
    public void createNotificationPlayer(String title, int icon) {
        // The icon argument is ignored because the small icon is fixed in the builder below.
        createNotificationPlayer(title, this.subtitle);
    }

    @Override
    public void createNotificationPlayer(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        Notification notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification_head)
                        .setContent(createNotificationPlayerView())
                        .setContentIntent(
                                PendingIntent.getActivity(context, 100, openUi,
                                        PendingIntent.FLAG_CANCEL_CURRENT))
                        .setCategory(Notification.CATEGORY_TRANSPORT)
                        .build();
        // Posting again with the same id 100 replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(100, notificationBuilder);
        // This runs on every update, and EventBus rejects registering the same subscriber twice,
        // so the check keeps repeated calls from failing.
        if (!EventBus.getDefault().isRegistered(errorReceiver)) {
            EventBus.getDefault().register(errorReceiver);
        }
    }

    @Override
    public void destroyNotificationIfExists() {
        EventBus.getDefault().unregister(errorReceiver);
        super.destroyNotificationIfExists();
    }

    @Override
    protected RemoteViews createNotificationPlayerView() {
        RemoteViews rv;
        // The pause layout is used only when the player is prepared. Otherwise the play layout is
        // shown and no play/pause click intent is set below.
        if (JcAudioPlayer.getInstance().isPrepared()) {
            rv = new RemoteViews(context.getPackageName(), R.layout.audio_notification_pause);
        } else {
            rv = new RemoteViews(context.getPackageName(), R.layout.audio_notification_play);
        }

        if (JcAudioPlayer.getInstance().isPrepared()) {
            if (JcAudioPlayer.getInstance().isPaused()) {
                rv.setImageViewResource(R.id.btn_play_notification, R.drawable.notification_play);
                rv.setOnClickPendingIntent(R.id.btn_play_notification,
                        buildPendingIntent("PLAY", 2));
            } else {
                rv.setImageViewResource(R.id.btn_play_notification, R.drawable.ic_notification_pause);
                rv.setOnClickPendingIntent(R.id.btn_play_notification,
                        buildPendingIntent("PAUSE", 3));
            }
        }

        rv.setTextViewText(R.id.notification_category_title, subtitle);
        rv.setTextViewText(R.id.txt_current_music_notification, title);
        // Calls each button's setEnabled method, so previous and next are usable only when the
        // playlist has such an item.
        rv.setBoolean(R.id.btn_prev_notification, "setEnabled", JcAudioPlayer.getInstance().hasPrevious());
        rv.setBoolean(R.id.btn_next_notification, "setEnabled", JcAudioPlayer.getInstance().hasNext());

        rv.setOnClickPendingIntent(R.id.btn_next_notification,
                buildPendingIntent("NEXT", 0));

        rv.setOnClickPendingIntent(R.id.btn_prev_notification,
                buildPendingIntent("PREVIOUS", 1));

        return rv;
    }

    @Override
    protected PendingIntent buildPendingIntent(String action, int id) {
        // Extras are not part of PendingIntent matching, so each action gets its own request code
        // (0 to 3). With one shared code, FLAG_UPDATE_CURRENT would let the last action overwrite
        // the others.
        Intent intent = new Intent(context.getApplicationContext(),
                AudioNotificationReceiver.class);
        intent.putExtra("ACTION", action);
        return PendingIntent.getBroadcast(context.getApplicationContext(), id,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void updateNotification() {
        createNotificationPlayer(this.title, this.iconResource);
    }
}

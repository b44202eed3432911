// Working replacement for jcplayer (com.example.jean.jcplayer, not served by any registry): the player's notification, whose view and button intents the app supplies by subclassing.
package com.example.jean.jcplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public abstract class JcNotificationPlayer {
    public static final int NOTIFICATION_ID = 100;
    protected Context context;
    protected NotificationManager notificationManager;
    /** Brings the screen that holds the player back to the front. */
    protected Intent openUi;
    protected String title, subtitle;
    protected int iconResource = android.R.drawable.ic_media_play;

    public JcNotificationPlayer(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        openUi = new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public void createNotificationPlayer(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        notificationManager.notify(NOTIFICATION_ID, new Notification.Builder(context)
                .setSmallIcon(iconResource)
                .setCustomContentView(createNotificationPlayerView())
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, openUi, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    public void createNotificationPlayer(String title, int icon) {
        iconResource = icon;
        createNotificationPlayer(title, subtitle);
    }

    public void updateNotification() { createNotificationPlayer(title, iconResource); }

    public void destroyNotificationIfExists() { notificationManager.cancel(NOTIFICATION_ID); }

    /** The notification's layout, with its buttons wired through buildPendingIntent. */
    protected abstract RemoteViews createNotificationPlayerView();

    /** A broadcast to JcPlayerNotificationReceiver carrying the action (PLAY, PAUSE, NEXT, PREVIOUS). */
    protected PendingIntent buildPendingIntent(String action, int id) {
        Intent intent = new Intent(context, JcPlayerNotificationReceiver.class).putExtra("ACTION", action);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

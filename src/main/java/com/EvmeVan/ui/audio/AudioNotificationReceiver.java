/*
 * After the base receiver has handled each notification button broadcast, logs an analytics event
 * for it, and also logs playback errors that arrive through EventBus.
 */
package com.EvmeVan.ui.audio;

import android.content.Context;
import android.content.Intent;

import com.EvmeVan.analytics.AnalyticsEvent;
import com.example.jean.jcplayer.JcPlayerNotificationReceiver;
import com.example.jean.jcplayer.JcPlayerService;

import org.greenrobot.eventbus.Subscribe;

public class AudioNotificationReceiver extends JcPlayerNotificationReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Defaults to an empty string because a switch on a null String throws. An empty or
        // unknown action logs nothing.
        String action = "";
        if(intent.hasExtra("ACTION")) {
            action = intent.getStringExtra("ACTION");
        }

        switch (action) {
            case "PLAY":
            case "PAUSE":
                new AnalyticsEvent("Audio Flashcards").set("Background", "Play").send();
                break;
            case "NEXT":
            case "PREVIOUS":
                new AnalyticsEvent("Audio Flashcards").set("Background", "Switching").send();
                break;
        }
    }

    /**
     * Marked sticky, so on registration this also receives the last PlaybackError that was already
     * posted.
     */
    @Subscribe(sticky = true)
    public void onError(JcPlayerService.PlaybackError playbackError) {
        new AnalyticsEvent("Audio Flashcards").set("Background", "Error").send();
    }
}

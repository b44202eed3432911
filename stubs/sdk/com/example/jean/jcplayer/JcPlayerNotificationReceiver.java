// Working replacement for jcplayer (com.example.jean.jcplayer, not served by any registry): carries out the notification's button presses (extra "ACTION": PLAY, PAUSE, NEXT, PREVIOUS) on the player.
package com.example.jean.jcplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JcPlayerNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        JcAudioPlayer player = JcAudioPlayer.getInstance();
        String action = intent.getStringExtra("ACTION");
        if (player == null || action == null) return;
        switch (action) {
            case "PLAY": player.continueAudio(); break;
            case "PAUSE": player.pause(); break;
            case "NEXT": player.next(); break;
            case "PREVIOUS": player.previous(); break;
        }
    }
}

/*
 * Plays one sound at a time through a single MediaPlayer held by a process-wide singleton. Each
 * play call first stops and releases the previous player. It then plays only if the ringer is in
 * normal mode and the "sound" preference, which defaults to true, is on.
 */
package com.EvmeVan.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

public class SoundUtils{

    private static final SoundUtils instance=new SoundUtils();

    private MediaPlayer mediaPlayer;
    private SoundUtils(){
        //Singleton pattern
    }

    public static SoundUtils getInstance()
    {
        return instance;
    }

    public void play(Activity activity, int rawSound)
    {
        // Stopping happens before the enabled check, so even a muted call silences a sound that is
        // already playing.
        stopPrevious();
        if (!isSoundEnabled(activity)) return;

        mediaPlayer = MediaPlayer.create(activity, rawSound);
        mediaPlayer.start();
    }

    public void play(Activity activity, Uri soundUri)
    {
        stopPrevious();
        if (!isSoundEnabled(activity)) return;

        mediaPlayer = MediaPlayer.create(activity, soundUri);
        // MediaPlayer.create returns null when the Uri cannot be prepared, and playback is skipped
        // in that case.
        if (mediaPlayer != null) mediaPlayer.start();
    }

    private boolean isSoundEnabled(Activity activity)
    {
        AudioManager audioManager=(AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL) return false; //Normal mode is 2

        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sound", true);
    }


    private void stopPrevious()
    {
        // A player in an invalid state throws IllegalStateException from isPlaying, stop or
        // release; it is logged here rather than passed up, so the new sound can still play.
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        }catch (IllegalStateException e)
        {
            Log.e("Ready4","Cannot release media player",e);
        }
    }

}

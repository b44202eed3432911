// Working replacement for jcplayer (com.example.jean.jcplayer, not served by any registry): plays a playlist through android.media.MediaPlayer and posts JcPlayerService.PlayerStatus / PlaybackError on EventBus (sticky).
package com.example.jean.jcplayer;

import android.content.Context;
import android.media.MediaPlayer;

import com.example.jean.jcplayer.JcPlayerService.PlayerStatus.PlayState;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class JcAudioPlayer {
    private static JcAudioPlayer instance;
    private final List<JcAudio> playlist;
    private final JcNotificationPlayer notificationPlayer;
    private JcPlayerView invalidPathListener;
    private MediaPlayer mediaPlayer;
    private JcAudio current;
    private boolean prepared, startWhenPrepared, notificationShown;

    public JcAudioPlayer(Context context, List<JcAudio> playlist, AbsNotificationPlayerInjector injector) {
        this.playlist = playlist;
        notificationPlayer = injector.createNotificationPlayer();
        instance = this;
    }

    public static JcAudioPlayer getInstance() { return instance; }

    /** Loads the track without starting it, saving the position of the one it replaces. */
    public void playAudio(JcAudio audio) { load(audio, false); }

    private void load(JcAudio audio, boolean start) {
        release();
        current = audio;
        startWhenPrepared = start;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            status(PlayState.PREPARED);
            if (startWhenPrepared) continueAudio();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            JcAudio done = current;
            if (hasNext()) next(); else status(PlayState.PAUSED);
            done.progress = 0;
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            pathError();
            return true;
        });
        try {
            mediaPlayer.setDataSource(audio.path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            pathError();
        }
    }

    private void pathError() {
        prepared = false;
        release();
        EventBus.getDefault().postSticky(new JcPlayerService.PlaybackError(current));
        if (invalidPathListener != null) invalidPathListener.onPathError(current);
    }

    private void release() {
        if (mediaPlayer == null) return;
        if (prepared) current.progress = mediaPlayer.getCurrentPosition();
        mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
    }

    private void status(PlayState state) {
        EventBus.getDefault().postSticky(new JcPlayerService.PlayerStatus(state, current));
        if (notificationShown) notificationPlayer.updateNotification();
    }

    /** Starts or resumes the loaded track; a track still preparing starts once prepared. */
    public void continueAudio() {
        if (!prepared) {
            startWhenPrepared = current != null;
        } else if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            status(PlayState.PLAYING);
        }
    }

    public void pause() {
        if (!isPlaying()) return;
        mediaPlayer.pause();
        current.progress = mediaPlayer.getCurrentPosition();
        status(PlayState.PAUSED);
    }

    public void next() {
        if (hasNext()) load(playlist.get(playlist.indexOf(current) + 1), true);
    }

    public void previous() {
        if (hasPrevious()) load(playlist.get(playlist.indexOf(current) - 1), true);
    }

    public void seekTo(int ms) {
        if (prepared) mediaPlayer.seekTo(ms);
        if (current != null) current.progress = ms;
    }

    public void stop() {
        release();
        status(PlayState.STOPPED);
        current = null;
    }

    /** Stops and removes the notification. */
    public void kill() {
        stop();
        notificationShown = false;
        notificationPlayer.destroyNotificationIfExists();
    }

    public void createNewNotification() {
        notificationShown = true;
        notificationPlayer.createNotificationPlayer(current.title, current.category);
    }

    public void registerInvalidPathListener(JcPlayerView listener) { invalidPathListener = listener; }

    public JcAudio getCurrentAudio() { return current; }

    public int getDuration() { return prepared ? mediaPlayer.getDuration() : 0; }

    public int getCurrentPosition() { return prepared ? mediaPlayer.getCurrentPosition() : 0; }

    public boolean isPrepared() { return prepared; }

    public boolean isPlaying() { return prepared && mediaPlayer.isPlaying(); }

    public boolean isPaused() { return prepared && !mediaPlayer.isPlaying(); }

    public boolean hasNext() { return current != null && playlist.indexOf(current) < playlist.size() - 1; }

    public boolean hasPrevious() { return playlist.indexOf(current) > 0; }

    /** Gives the player the notification the app wants; the app subclasses it. */
    public abstract static class AbsNotificationPlayerInjector {
        protected Context context;

        public AbsNotificationPlayerInjector(Context context) { this.context = context; }

        public abstract JcNotificationPlayer createNotificationPlayer();
    }
}

/*
 * Customizes the library player view with its own layout, seek bar tint, play/pause icons and
 * analytics events. When the audio player is created, it injects AudioNotificationPlayer through
 * AudioNotificationInjector, so the notification uses the custom layout. That notification is
 * posted once playback reaches PLAYING. Dismissing the progress bar also restores the player
 * layout to full opacity and enables it.
 */
package com.EvmeVan.ui.audio;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.example.jean.jcplayer.JcAudio;
import com.example.jean.jcplayer.JcAudioPlayer;
import com.example.jean.jcplayer.JcNotificationPlayer;
import com.example.jean.jcplayer.JcPlayerService;
import com.example.jean.jcplayer.JcPlayerView;

import java.util.List;

public class AudioPlayerView extends JcPlayerView {

    private View playerLayout;

    public AudioPlayerView(Context context) {
        super(context);
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.player;
    }

    @Override
    protected void init() {
        super.init();
        // Looked up here so that dismissProgressBar can reset its alpha and enabled state.
        playerLayout = findViewById(R.id.playerLayout);
        seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.light_blue), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Left empty, so titles pushed by the base class are never shown in this view.
     */
    @Deprecated
    @Override
    public void updateTitle(String title) {
    }

    @Override
    public void onPlaying() {
        btnPlay.setImageResource(R.drawable.ic_audio_pause);
    }

    @Override
    public void onPaused() {
        dismissProgressBar();
        btnPlay.setImageResource(R.drawable.ic_audio_play);
    }

    @Override
    protected void createJcAudioPlayer(List<JcAudio> jcPlayerService) {
        // The injector makes the player build an AudioNotificationPlayer instead of the library's
        // default notification.
        jcAudioPlayer = new JcAudioPlayer(getContext(), jcPlayerService, new AudioNotificationInjector(getContext()));
        registerInvalidPathListener(this);
    }

    @Override
    protected void dismissProgressBar() {
        super.dismissProgressBar();
        // Every dismissal sets the player layout to full opacity and enabled, whatever state it
        // was in before.
        playerLayout.setAlpha(1f);
        playerLayout.setEnabled(true);
    }

    @Override
    public void onPlayerStatus(JcPlayerService.PlayerStatus playerStatus) {
        super.onPlayerStatus(playerStatus);
        // PREPARED shows the play icon through onPaused. STOPPED and PAUSED fall through with
        // nothing added to the base handling.
        switch (playerStatus.status) {
            case PLAYING:
                createNotification();
                break;
            case PREPARED:
                onPaused();
                break;
            case STOPPED:
            case PAUSED:
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Only clicks on the play button are counted. All clicks still go to the base handler
        // first.
        if(view.equals(btnPlay)) {
            new AnalyticsEvent("Audio Flashcards").set("Flashcards view", "Play").send();
        }
    }

    @Override
    public void onPathError(JcAudio jcAudio) {
        super.onPathError(jcAudio);
        new AnalyticsEvent("Audio Flashcards").set("Flashcards view", "Error").send();
    }

    class AudioNotificationInjector extends JcAudioPlayer.AbsNotificationPlayerInjector {
        public AudioNotificationInjector(Context context) {
            super(context);
        }
        @Override
        public JcNotificationPlayer createNotificationPlayer() {
            return new AudioNotificationPlayer(context);
        }
    }
}

// Working replacement for jcplayer (com.example.jean.jcplayer, not served by any registry): the player's view. The subclass gives the layout (getLayoutId), which holds an ImageButton @id/btnPlay and a SeekBar @id/seekBar (and may hold a TextView @id/txtCurrentMusic for the title), and the JcAudioPlayer (createJcAudioPlayer).
package com.example.jean.jcplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;

/**
 * Inflates the subclass's layout, wires its play button and seek bar to itself, and forwards its
 * playback calls to the jcAudioPlayer that initPlaylist has the subclass create, so initPlaylist
 * must come first. While attached to a window it takes PlayerStatus events from the default
 * EventBus: PREPARED sets the seek range and title and re-enables the button playAudio disabled,
 * PLAYING starts a one-second seek-bar ticker, and any other state shows the play icon.
 */
public abstract class JcPlayerView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    protected JcAudioPlayer jcAudioPlayer;
    protected ImageButton btnPlay;
    protected SeekBar seekBar;
    protected TextView txtCurrentMusic;
    /** Moves the seek bar once a second while playing. */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (jcAudioPlayer.isPlaying()) {
                onTimeChanged(jcAudioPlayer.getCurrentPosition());
                postDelayed(this, 1000);
            }
        }
    };

    public JcPlayerView(Context context) {
        super(context);
        init();
    }

    public JcPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JcPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected abstract int getLayoutId();

    /** Sets jcAudioPlayer to a player of this playlist. */
    protected abstract void createJcAudioPlayer(List<JcAudio> playlist);

    protected void init() {
        inflate(getContext(), getLayoutId(), this);
        btnPlay = findViewById(R.id.btnPlay);
        seekBar = findViewById(R.id.seekBar);
        txtCurrentMusic = findViewById(R.id.txtCurrentMusic);
        btnPlay.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void initPlaylist(List<JcAudio> playlist) { createJcAudioPlayer(playlist); }

    public void registerInvalidPathListener(JcPlayerView listener) { jcAudioPlayer.registerInvalidPathListener(listener); }

    /** Loads the track; the play button starts it. */
    public void playAudio(JcAudio audio) {
        btnPlay.setEnabled(false);
        jcAudioPlayer.playAudio(audio);
    }

    public JcAudio getCurrentAudio() { return jcAudioPlayer.getCurrentAudio(); }

    public void seekTo(int ms) {
        jcAudioPlayer.seekTo(ms);
        onTimeChanged(ms);
    }

    public void stop() { jcAudioPlayer.stop(); }

    public void kill() { jcAudioPlayer.kill(); }

    public void resetPlayerInfo() { seekBar.setProgress(0); }

    public void onTimeChanged(long currentTime) { seekBar.setProgress((int) currentTime); }

    public void updateTitle(String title) { txtCurrentMusic.setText(title); }

    public void createNotification() { jcAudioPlayer.createNewNotification(); }

    protected void dismissProgressBar() { btnPlay.setEnabled(true); }

    public void onPlaying() { btnPlay.setImageResource(android.R.drawable.ic_media_pause); }

    public void onPaused() { btnPlay.setImageResource(android.R.drawable.ic_media_play); }

    public void onPathError(JcAudio jcAudio) { dismissProgressBar(); }

    @Subscribe
    public void onPlayerStatus(JcPlayerService.PlayerStatus playerStatus) {
        switch (playerStatus.status) {
            case PREPARED:
                seekBar.setMax(jcAudioPlayer.getDuration());
                updateTitle(playerStatus.jcAudio.title);
                dismissProgressBar();
                break;
            case PLAYING:
                onPlaying();
                removeCallbacks(ticker);
                post(ticker);
                break;
            default:
                onPaused();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != btnPlay) return;
        if (jcAudioPlayer.isPlaying()) jcAudioPlayer.pause(); else jcAudioPlayer.continueAudio();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) jcAudioPlayer.seekTo(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {}

    @Override
    public void onStopTrackingTouch(SeekBar bar) {}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}

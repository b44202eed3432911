// Working replacement for jcplayer (com.example.jean.jcplayer, not served by any registry): no Android service here (JcAudioPlayer plays through MediaPlayer itself); this holds the events it posts on EventBus.
package com.example.jean.jcplayer;

public class JcPlayerService {
    /** Posted sticky on every change of the player's state. */
    public static class PlayerStatus {
        public enum PlayState { PREPARED, PLAYING, PAUSED, STOPPED }

        public final PlayState status;
        public final JcAudio jcAudio;

        PlayerStatus(PlayState status, JcAudio jcAudio) {
            this.status = status;
            this.jcAudio = jcAudio;
        }
    }

    /** Posted sticky when a track's path can't be played. */
    public static class PlaybackError {
        public final JcAudio jcAudio;

        PlaybackError(JcAudio jcAudio) { this.jcAudio = jcAudio; }
    }
}

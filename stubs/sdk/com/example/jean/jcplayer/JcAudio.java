// Working replacement for jcplayer (com.example.jean.jcplayer, not served by any registry): one playlist entry.
package com.example.jean.jcplayer;

public class JcAudio {
    private final int position;
    final String title, category, path;
    /** Last playback position in ms, kept so the track resumes where it was left. */
    int progress;

    /** The origin is not kept: URLs and file paths both go to MediaPlayer.setDataSource(String). */
    public JcAudio(int position, String title, String category, String path, Origin origin) {
        this.position = position;
        this.title = title;
        this.category = category;
        this.path = path;
    }

    public int getPosition() { return position; }

    public int getProgress() { return progress; }
}

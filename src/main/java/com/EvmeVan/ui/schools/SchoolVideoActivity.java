package com.EvmeVan.ui.schools;

import android.os.Bundle;

import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.ui.view.LtgVideoView;

/**
 * Plays the video of the "video_url" extra (a school's or a popup's) on the whole screen.
 */
public class SchoolVideoActivity extends LtgActivity {

    public static final String VIDEO_URL = "video_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LtgVideoView videoView = new LtgVideoView(this);
        setContentView(videoView);
        videoView.setUrl(getIntent().getStringExtra(VIDEO_URL));
        videoView.play();
    }
}

/*
 * Hosts a YouTube player fragment in the tutorVideo container and cues a video given its URL.
 * onAttachedToWindow must run first, because initPlayer does nothing while no fragment exists.
 * onDetachedFromWindow removes the fragment but leaves the field set.
 */
package com.EvmeVan.ui.main

import android.app.Activity
import android.support.v4.app.FragmentManager

import com.EvmeVan.R
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

import java.util.regex.Pattern

class YoutubeHelper (val fragmentManager: FragmentManager) {
    private var youtube: YouTubePlayerSupportFragment? = null
    private val YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY"

    /**
     * Each call builds a new fragment and replaces whatever sits in tutorVideo. retainInstance
     * keeps it across configuration changes.
     */
    fun onAttachedToWindow() {
        this.youtube = YouTubePlayerSupportFragment()
        youtube?.retainInstance = true
        fragmentManager.beginTransaction().replace(R.id.tutorVideo, youtube!!).commit()
    }

    fun onDetachedFromWindow() {
        youtube?.let {
            // Allowing state loss stops the removal from throwing if the host has already saved
            // its state.
            fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
    }

    fun initPlayer(videoUrl: String, activity: Activity) {
        if (youtube != null) {
            youtube?.initialize(YOUTUBE_API_KEY, object : YouTubePlayer.OnInitializedListener {
                override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer?, wasRestored: Boolean) {
                    // Cues the video without starting playback. The id is null when the URL does
                    // not match.
                    player?.cueVideo(getYoutubeVideoId(videoUrl))
                }

                override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {
                    // The error dialog uses request code 0.
                    result?.getErrorDialog(activity, 0)?.show()
                }
            })
        }
    }

    private fun getYoutubeVideoId(ytUrl: String): String? {

        var vId: String? = null
        val pattern = Pattern.compile(".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*")
        val matcher = pattern.matcher(ytUrl)

        if (matcher.matches()) {
            vId = matcher.group(1)
        }

        return vId
    }
}

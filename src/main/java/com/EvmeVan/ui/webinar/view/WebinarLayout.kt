/*
 * A scrolling screen with a vertical webinar list and a YouTube player. update stores the new list
 * in the shared webinars field and refreshes the inner adapter, which reads that field and the
 * current item handler on every bind. It then starts the player with a chosen video. The player
 * helper is created lazily from the hosting activity's fragment manager and follows this view's
 * window attach and detach. The context must be an LtgActivity, or the casts throw
 * ClassCastException.
 */
package com.EvmeVan.ui.webinar.view

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.EvmeVan.R
import com.EvmeVan.app.LtgActivity
import com.EvmeVan.ui.main.YoutubeHelper
import com.EvmeVan.ui.view.DividerItemDecoration
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.data.WebinarItemHandler

class WebinarLayout @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0) :
        NestedScrollView(context, attrs, defStyleAttr) {
    /**
     * Inflating with this as the root attaches view_webinar to the scroll view and returns that
     * root, so layout refers to this view itself.
     */
    private val layout: View = NestedScrollView.inflate(context, R.layout.view_webinar, this)
    var webinars: List<Webinar> = listOf()
    val adapter = WebinarAdapter()
    /**
     * Holders bound before setWebinarItemHandler is called get null until they are bound again.
     */
    private var webinarItemHandler: WebinarItemHandler? = null

    /**
     * Built on first use, whether from onAttachedToWindow or from update.
     */
    private val youtube by lazy {
        YoutubeHelper((context as LtgActivity).supportFragmentManager)
    }

    init {
        layout.findViewById<RecyclerView>(R.id.webinar_list).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        layout.findViewById<RecyclerView>(R.id.webinar_list).adapter = adapter
        layout.findViewById<RecyclerView>(R.id.webinar_list).addItemDecoration(
                DividerItemDecoration(context, R.drawable.webinar_divider))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        youtube.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        youtube.onDetachedFromWindow()
    }

    fun update(webinars: List<Webinar>) {
        this.webinars = webinars
        // This rebinds every row, and each rebound row also picks up the current item handler.
        adapter.notifyDataSetChanged()

        // First tutor video found, otherwise the default webinar video
        val videoUrl = webinars.mapNotNull { it.tutor }
                .mapNotNull { it.video_url?.value }
                .firstOrNull() ?: context.getString(R.string.webinar_url)
        // Runs on every update, so the player is initialised again each time the list changes.
        youtube.initPlayer(videoUrl, context as LtgActivity)
    }

    fun setWebinarItemHandler(webinarItemHandler: WebinarItemHandler) {
        this.webinarItemHandler = webinarItemHandler
    }

    inner class WebinarAdapter : RecyclerView.Adapter<WebinarItemViewHolder>() {
        override fun onBindViewHolder(holder: WebinarItemViewHolder, position: Int) {
            holder.bind(webinars[position], webinarItemHandler)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WebinarItemViewHolder {
            return WebinarItemViewHolder.newInstance(parent)
        }

        override fun getItemCount(): Int {
            // Reads the field at call time, so the count matches whatever list update stored last.
            return webinars.size
        }
    }

}

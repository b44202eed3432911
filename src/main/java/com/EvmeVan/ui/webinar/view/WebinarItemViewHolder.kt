/*
 * Holds one row of the webinar list: newInstance inflates the row layout, and bind gathers the
 * row's seven child views into a WebinarItemViews, then constructs a WebinarItemData from the
 * webinar, those views and the optional handler. The constructed object is discarded, so whatever
 * bind achieves comes from that construction itself.
 */
package com.EvmeVan.ui.webinar.view

import android.content.res.Resources
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.EvmeVan.R
import com.EvmeVan.app.LtgApp
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.data.WebinarItemData
import com.EvmeVan.ui.webinar.data.WebinarItemHandler
import com.facebook.drawee.view.SimpleDraweeView

class WebinarItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Taken from the application instance rather than from the row's own context.
     */
    var resources: Resources = LtgApp.getInstance().resources

    companion object {
        fun newInstance(parent: ViewGroup): WebinarItemViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.free_webinar_item, parent, false)
            return WebinarItemViewHolder(itemView)
        }
    }

    /**
     * Runs on every rebind, so the views are looked up again each time; a null itemHandler is
     * passed through unchanged.
     */
    fun bind(webinar: Webinar, itemHandler: WebinarItemHandler?) {
        val views = WebinarItemData.WebinarItemViews(
                joinButton = itemView.findViewById<Button>(R.id.enroll),
                timeDateField = itemView.findViewById<TextView>(R.id.webinar_date),
                titleField = itemView.findViewById<TextView>(R.id.webinar_title),
                descriptionField = itemView.findViewById<TextView>(R.id.description),
                tutorImage = itemView.findViewById<SimpleDraweeView>(R.id.tutorImage),
                tutorName = itemView.findViewById<TextView>(R.id.tutorTitle),
                seatsLeftField = itemView.findViewById<TextView>(R.id.left_seats)
        )
        WebinarItemData(webinar, views, itemHandler)
    }
}

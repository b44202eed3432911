/*
 * Binds one tutor list row: the tutor's name, description and avatar, plus an optional webinar
 * section. newInstance inflates the row layout for a RecyclerView, and bind then fills it. For the
 * webinar, the views are gathered into WebinarItemViews and handed to WebinarItemData together
 * with the item handler.
 */
package com.EvmeVan.ui.webinar.view

import android.content.res.Resources
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.EvmeVan.R
import com.EvmeVan.app.LtgApp
import com.EvmeVan.db.content.Tutor
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.data.WebinarItemData
import com.EvmeVan.ui.webinar.data.WebinarItemHandler
import kotlinx.android.synthetic.main.webinar_tutor_item.view.*
import java.text.SimpleDateFormat

class WebinarTutorViewHolder(view: View?) :
    RecyclerView.ViewHolder(view) {

    var resources: Resources = LtgApp.getInstance().resources
    val dateFormat = SimpleDateFormat("EEE, MMM d, h:mm a")


    fun bind(webinar: Webinar?,
             tutor: Tutor? = null,
             webinarItemHandler: WebinarItemHandler?
    ) {

        tutor?.let {
            // Full name is first_name and last_name joined by one space.
            itemView.tutorTitle.text = "${it.first_name.value} ${it.last_name.value}"
            itemView.tutorSubtitle.text = it.description.value
            itemView.tutorImage.setImageURI(
                Uri.parse(it.avatar.value),
                itemView.context
            )
        }

        // Visibility is set in both branches because holders are reused. A row hidden for a null
        // webinar must be shown again when it is rebound with one.
        if( webinar == null ) itemView.webinarLayout.visibility = View.GONE
        else
        {
            itemView.webinarLayout.visibility = View.VISIBLE
            val views = WebinarItemData.WebinarItemViews(
                joinButton = itemView.enroll,
                timeDateField = itemView.date,
                titleField = itemView.webinar_title,
                seatsLeftField = itemView.left_seats
            )

            // WebinarItemData binds the webinar to the given views on construction
            WebinarItemData(webinar, views, webinarItemHandler)
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(parent: ViewGroup): WebinarTutorViewHolder {

            // attachToRoot is false so the parent's layout params apply while RecyclerView itself
            // attaches the view.
            var v = LayoutInflater.from(parent.context)
                .inflate(R.layout.webinar_tutor_item, parent, false)

            return WebinarTutorViewHolder(v)
        }
    }
}

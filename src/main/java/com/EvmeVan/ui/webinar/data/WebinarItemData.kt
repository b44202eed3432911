/*
 * Fills whichever views of a WebinarItemViews holder are present with one webinar's data, doing
 * all the work in the constructor, so creating the object is what binds the views. Every view is
 * optional and a null one is skipped through a safe call. The seat count decides the seats text
 * and its color. The join button's click is passed to the handler's enroll. The button's label,
 * background and enabled state come from seatsLeft, isRegistered and inSession. Strings, colors
 * and drawables are read from the application's resources and theme.
 */
package com.EvmeVan.ui.webinar.data

import android.content.res.Resources
import android.net.Uri
import android.support.v4.content.res.ResourcesCompat
import android.util.Log
import android.widget.Button
import android.widget.TextView
import com.EvmeVan.R
import com.EvmeVan.app.LtgApp
import com.facebook.drawee.view.SimpleDraweeView

class WebinarItemData(val webinar: Webinar, webinarItemViews: WebinarItemViews, webinarItemHandler: WebinarItemHandler?) {

    /**
     * Resources come from the application instance rather than from any view's context.
     */
    val resources: Resources = LtgApp.getInstance().resources

    init {
        Log.d("jdoe", webinar.toString())

        webinarItemViews.seatsLeftField?.apply {
            // A seatsLeft of zero or below shows the no-places text in red. For example, 3 gives
            // places_left formatted with 3, in black.
            if (webinar.seatsLeft > 0) {
                setText(resources.getString(R.string.places_left, webinar.seatsLeft))
                setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        android.R.color.black,
                        LtgApp.getInstance().theme
                    )
                )
            } else {
                setText(resources.getString(R.string.no_places_left))
                setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.red,
                        LtgApp.getInstance().theme
                    )
                )
            }
        }

        webinarItemViews.dateField?.apply {
            text = Webinar.dateFormat.format(webinar.startDate)
        }

        webinarItemViews.timeField?.apply {
            // Concatenating with the empty string makes the assigned value a String.
            text = "" + Webinar.timeFormat.format(webinar.startDate)
        }

        webinarItemViews.timeDateField?.apply {
            text = Webinar.dateTimeFormat.format(webinar.startDate)
        }

        webinarItemViews.titleField?.apply {
            text = webinar.title
        }

        webinarItemViews.descriptionField?.apply {
            text = webinar.cleanDescription
        }

        // A null tutor gives the image a null Uri and leaves both tutor texts null.
        val tutor = webinar.tutor
        webinarItemViews.tutorImage?.apply {
            setImageURI(tutor?.let { Uri.parse(it.avatar.value) }, context)
        }

        webinarItemViews.tutorName?.apply {
            // Shown as first name and last name joined by a single space.
            text = tutor?.let { "${it.first_name.value} ${it.last_name.value}" }
        }

        webinarItemViews.tutorDescription?.apply {
            text = tutor?.description?.value
        }

        // The click forwards to the handler even when the button is disabled below. A null handler
        // makes the click do nothing.
        webinarItemViews.joinButton?.apply {
            setOnClickListener {
                webinarItemHandler?.enroll(webinar)
            }
            // Enabled while seats are left, or when the user is enrolled and the webinar is in
            // session.
            isEnabled = webinar.seatsLeft > 0 || (webinar.isRegistered && webinar.inSession)
            // inSession is checked before isRegistered, so an enrolled webinar that is in session
            // shows join_class, not enrolled. For example, with seatsLeft 0, registered and not in
            // session, the button reads enrolled but is disabled.
            if (webinar.inSession) {
                text = resources.getString(R.string.join_class)
                background =
                    ResourcesCompat.getDrawable(resources, R.drawable.btn_mastered, LtgApp.getInstance().theme)
            } else if (webinar.isRegistered) {
                text = resources.getString(R.string.enrolled)
                background =
                    ResourcesCompat.getDrawable(resources, R.drawable.btn_mastered, LtgApp.getInstance().theme)
            } else {
                text = resources.getString(R.string.enroll)
                background =
                    ResourcesCompat.getDrawable(resources, R.drawable.btn_light, LtgApp.getInstance().theme)
            }
        }
    }

    /**
     * Every view defaults to null, so callers pass only the views their layout has.
     */
    data class WebinarItemViews(
        val joinButton: Button? = null,
        val dateField: TextView? = null,
        val timeField: TextView? = null,
        val timeDateField: TextView? = null,
        val titleField: TextView? = null,
        val descriptionField: TextView? = null,
        val seatsLeftField: TextView? = null,
        val tutorImage: SimpleDraweeView? = null,
        val tutorName: TextView? = null,
        val tutorDescription: TextView? = null
    )
}

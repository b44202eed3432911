/*
 * Handles a tap on a webinar's join button. An in-session webinar opens its join URL. Otherwise
 * the tap toggles registration. Changes are applied at once to the shared Webinar objects, and the
 * listener is told which position to redraw. The network call then runs in the background. A
 * failure undoes the local change, shows a toast and notifies the listener again. A success
 * schedules a local webinar notification. Registering first drops every other registration in the
 * list. A user without a phone number sees a confirmation dialog first.
 */
package com.EvmeVan.ui.webinar.data

import android.content.Intent
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.util.Log
import android.widget.Toast
import com.EvmeVan.app.LtgApp
import com.EvmeVan.db.user.User
import com.EvmeVan.db.user.UserNotification
import com.EvmeVan.notifications.LtgLocalNotification
import com.EvmeVan.ui.webinar.WebinarConfirmationDialog
import com.EvmeVan.ui.webinar.WebinarFactory
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

open class WebinarItemHandler(
    val activity: FragmentActivity,
    val webinars: List<Webinar>,
    val enrollListener: EnrollListener?
) {

    interface EnrollListener {
        fun onEnrolled(position: Int)
    }

    open fun enroll(webinar: Webinar) {
        // indexOf relies on equals. A webinar not in the list gives -1, and that value is passed
        // to the listener.
        val refreshPosition = webinars.indexOf(webinar)
        if (webinar.inSession) {
            activity.also {
                val webinarPlayerIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webinar.joinUrl))
                activity.startActivity(webinarPlayerIntent)
            }
        } else if (webinar.isRegistered) {
            unregister(webinar, refreshPosition)
        } else {
            // Drop any existing registration before registering for this webinar
            val doRegister = {
                webinars.forEach {
                    if (it.isRegistered) {
                        unregister(it, refreshPosition)
                    }
                }
                register(webinar, refreshPosition)
            }
            // Only a dismiss listener is set, so registration goes ahead however the dialog is
            // closed.
            if (User.singleton.get().phone_number?.value == null) {
                WebinarConfirmationDialog().apply {
                    onDismissListener = android.content.DialogInterface.OnDismissListener {
                        doRegister()
                    }
                    show(this@WebinarItemHandler.activity.supportFragmentManager, "confirm")
                }
            } else {
                doRegister()
            }
        }
    }

    private fun unregister(webinar: Webinar, refreshPosition: Int) {
        // The key is saved before it is cleared below, so the error callback can restore it.
        val prevRegKey = webinar.registrantKey
        // The request gets a copy, so it does not see the local fields cleared just after.
        createObservable(WebinarFactory.webinarApi.unRegister(webinar.copy()), {
            webinar.also {
                it.registrantKey = prevRegKey
                it.isRegistered = true
                it.attendees += 1
            }
        }, refreshPosition)
        // The local state changes right after subscribing, before the result arrives.
        webinar.also {
            it.registrantKey = null
            it.isRegistered = false
            it.attendees -= 1
        }
        enrollListener?.onEnrolled(refreshPosition)
    }

    private fun register(webinar: Webinar, refreshPosition: Int) {
        createObservable(WebinarFactory.webinarApi.enroll(webinar), {
            webinar.also {
                // Only isRegistered and attendees are rolled back. registrantKey keeps whatever
                // the request left.
                it.isRegistered = false
                it.attendees -= 1
            }
        }, refreshPosition)
        webinar.also {
            it.isRegistered = true
            it.attendees += 1
        }
        enrollListener?.onEnrolled(refreshPosition)
    }

    private fun createObservable(
        observable: Single<Boolean>,
        onError: () -> Unit,
        refreshPosition: Int
    ) {
        // Work runs on the IO scheduler and results arrive on the main thread, so the toast and
        // the listener run on the UI thread.
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                // The Boolean result is ignored, so any success schedules the notification,
                // whether registering or unregistering.
                LtgLocalNotification.getInstance()
                    .schedule(UserNotification.NotificationType.Webinar)
            }, {
                // State is restored before the listener is notified, so the redraw shows the
                // reverted values.
                onError()
                Log.e("Webinar", it?.message, it)
                Toast.makeText(LtgApp.getInstance(), "Enrollment was not successful", Toast.LENGTH_LONG)
                    .show()
                enrollListener?.onEnrolled(refreshPosition)
            })
    }
}

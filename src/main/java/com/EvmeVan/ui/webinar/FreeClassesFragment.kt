/*
 * Shows the free webinars from the host WebinarActivity's API. It fetches the list on the io
 * scheduler, keeps only FREE-type entries and shows them in a WebinarLayout on the main thread; an
 * empty result or a failure shows the error view instead. A WebinarItemHandler wired to the same
 * list sends an "Enroll To Class" analytics event when an item reports enrollment. The host
 * activity must be a WebinarActivity, since it is cast to one for the API and the source.
 */
package com.EvmeVan.ui.webinar

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.EvmeVan.R
import com.EvmeVan.analytics.AnalyticsEvent
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.data.WebinarItemHandler
import com.EvmeVan.ui.webinar.view.WebinarLayout
import com.EvmeVan.util.Util

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_free_class.*

import java.util.TimeZone

class FreeClassesFragment : Fragment() {
	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_free_class, container, false)
	}

	override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		(activity as WebinarActivity).webinarApi.getWebinars(true)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				val webinars = it.filter { it.webinarType == Webinar.WebinarType.FREE }

				if (webinars.isNotEmpty()) {
					// The result arrives later on the main thread, so the fragment may be detached
					// by then; setWebinars reads views without null checks and relies on this
					// guard.
					if (isAdded)
						setWebinars(webinars)
				} else {
					setError()
				}
			}, {
				// setError checks isAdded itself, so it can be called from either callback.
				setError()
				Log.e("Webinar", it?.message, it)
			})
	}

	private fun setError() {
		if (isAdded) {
			// Safe calls allow for views that are already destroyed.
			progress_layout?.visibility = View.GONE
			webinar_error?.visibility = View.VISIBLE
		}
	}

	private fun setWebinars(webinars: List<Webinar>) {
		progress_layout.visibility = View.GONE
		webinar_error.visibility = View.GONE
		webinar_layout.update(webinars)
		webinar_layout.setWebinarItemHandler(
			WebinarItemHandler(activity!!, webinars, object : WebinarItemHandler.EnrollListener {
				override fun onEnrolled(position: Int) {
					// The result may arrive after the view is gone.
					val layout = webinar_layout ?: return
					// Position indexes the layout's own webinar list, not the captured filtered
					// list.
					val webinar = layout.webinars[position]
					AnalyticsEvent("Enroll To Class")
						.set("Name", webinar.title)
						.set(
							"Date",
							"${Webinar.dateFormat.format(webinar.startDate)} ${Webinar.timeFormat.format(
								webinar.startDate
							)} ${Util.getAbbreviation(TimeZone.getDefault().displayName)}"
						)
						.set("Source", (activity as WebinarActivity).source).send()
					// Rebinds every row so the list redraws after enrolling.
					layout.adapter.notifyDataSetChanged()
				}
			}))
	}
}

/*
 * Lists COURSE-type webinars from WebinarFactory's API in a vertical RecyclerView. The adapter
 * reads the fragment's courses field, and the fetch callback replaces that field and then notifies
 * the adapter. The adapter is set after the subscription starts, but the result is posted to the
 * main thread, so the adapter is normally in place when it lands. Each row reuses the webinar item
 * layout, with the enroll label, seat count and date changed for courses.
 */
package com.EvmeVan.ui.webinar

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.EvmeVan.R
import com.EvmeVan.ui.webinar.data.CourseItemHandler
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.view.WebinarItemViewHolder

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_online_class.*

class OnlineClassFragment : Fragment() {
	// Starts empty, so the adapter reports zero rows until the fetch succeeds.
	private var courses: List<Webinar> = emptyList()

	override fun onCreateView(
		inflater: LayoutInflater?, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater?.inflate(R.layout.fragment_online_class, container, false)
	}

	override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		courseList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
		title.text = getString(R.string.online_course_title, getString(R.string.test_name))
		WebinarFactory.webinarApi.getWebinars().subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				courses = it.filter { it.webinarType == Webinar.WebinarType.COURSE }
				// Safe calls tolerate a view that was torn down before the result arrived.
				courseList?.adapter?.notifyDataSetChanged()
			}, { })
		courseList.adapter = object : RecyclerView.Adapter<WebinarItemViewHolder>() {
			override fun onCreateViewHolder(
				parent: ViewGroup,
				viewType: Int
			): WebinarItemViewHolder {
				return WebinarItemViewHolder.newInstance(parent)
			}

			override fun getItemCount(): Int {
				return courses.size
			}

			override fun onBindViewHolder(holder: WebinarItemViewHolder, position: Int) {
				val webinar = courses[position]
				// Each bind builds a new CourseItemHandler over the whole current list.
				holder.bind(webinar, CourseItemHandler(activity!!, courses))
				holder.itemView.findViewById<Button>(R.id.enroll).text = getString(R.string.learn_more)
				holder.itemView.findViewById<TextView>(R.id.left_seats).visibility = View.GONE
				// Shows a range, e.g. start date, " - ", then end date.
				holder.itemView.findViewById<TextView>(R.id.webinar_date).text =
					"${Webinar.dateFormat.format(webinar.startDate)} - ${Webinar.dateFormat.format(
						webinar.endDate
					)}"
			}
		}
	}
}

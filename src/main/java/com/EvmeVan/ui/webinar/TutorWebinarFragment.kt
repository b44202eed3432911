/*
 * Shows one list row per tutor, built from webinars fetched on an IO thread and grouped by tutor
 * id on the main thread into tutors, which the adapter reads for its count and rows. The progress
 * overlay is hidden once the fetch succeeds or fails. The enrollment handler is created lazily
 * from the flattened tutors at first row bind, which only happens once tutors is non-empty, so it
 * holds the loaded webinars.
 */
package com.EvmeVan.ui.webinar

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.EvmeVan.R
import com.EvmeVan.ui.view.DividerItemDecoration
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.data.WebinarItemHandler
import com.EvmeVan.ui.webinar.view.WebinarTutorViewHolder

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TutorWebinarFragment : Fragment() {

    /**
     * Each inner list holds one tutor's webinars; adapter positions index this outer list.
     */
    var tutors: List<List<Webinar>> = emptyList()

    private val webinarItemHandler: WebinarItemHandler by lazy {
        WebinarItemHandler(activity, tutors.flatten(), object : WebinarItemHandler.EnrollListener {
            override fun onEnrolled(position: Int) {
                // Redraws the whole list after enrolling; does nothing if the view is already
                // gone.
                view?.findViewById<RecyclerView>(R.id.tutorWebinarList)?.adapter?.notifyDataSetChanged()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_webinar_tutor, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view.findViewById<RecyclerView>(R.id.tutorWebinarList).apply {
            layoutManager = LinearLayoutManager(this@TutorWebinarFragment.context, LinearLayoutManager.VERTICAL, false)
            adapter = TutorWebinarAdapter()
            addItemDecoration(DividerItemDecoration(ContextCompat.getDrawable(activity, R.drawable.background_newsfeed_divider), true, true))
        }
        WebinarFactory.webinarApi.getWebinars()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Drops webinars without a tutor, then groups by tutor id in first-seen order,
                    // e.g. A(tutor 1), B(2), C(1) gives [[A, C], [B]].
                    tutors = it
                            .filter { w -> w.tutor != null }
                            .groupBy { w -> w.tutor?.idValue }
                            .values.filterNotNull()
                    this@TutorWebinarFragment.view?.findViewById<RecyclerView>(R.id.tutorWebinarList)?.adapter?.notifyDataSetChanged()
                    this@TutorWebinarFragment.view?.findViewById<FrameLayout>(R.id.progress_layout)?.visibility = View.GONE
                },
                        {
                            // On error tutors stays empty, so the list shows no rows.
                            this@TutorWebinarFragment.view?.findViewById<FrameLayout>(R.id.progress_layout)?.visibility = View.GONE
                        })
    }

    inner class TutorWebinarAdapter : RecyclerView.Adapter<WebinarTutorViewHolder>() {
        override fun onBindViewHolder(holder: WebinarTutorViewHolder?, position: Int) {
            val webinar = getWebinar(position)
            holder?.apply {
                // A COURSE here means the tutor has only courses, so the row binds the tutor
                // without a webinar.
                bind(if (webinar.webinarType == Webinar.WebinarType.COURSE) null else webinar, webinar.tutor, webinarItemHandler)
                itemView?.setOnClickListener {
                    // Looks up the tutor's group by id at click time rather than by position, and
                    // !! throws if no group matches.
                    startActivity(TutorWebinarProfileActivity.newTutorProfile(context, tutors.firstOrNull { it.any { w -> w.tutor?.idValue?.equals(webinar.tutor?.idValue) ?: false } }!!))
                }
            }
        }

        override fun getItemCount(): Int {
            return tutors.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WebinarTutorViewHolder {
            return WebinarTutorViewHolder.newInstance(parent)
        }

        // Prefers the tutor's first non-course webinar, otherwise the first one.
        private fun getWebinar(position: Int) = tutors[position].firstOrNull { it.webinarType != Webinar.WebinarType.COURSE } ?: tutors[position].first()
    }
}

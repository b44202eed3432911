package com.EvmeVan.ui.webinar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.EvmeVan.R
import com.EvmeVan.app.LtgActivity
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.data.WebinarItemHandler
import com.EvmeVan.ui.webinar.view.WebinarLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * A tutor's page: the tutor's video and the tutor's classes, which can be enrolled in here.
 * The classes are passed by id and taken from the webinar list.
 */
class TutorWebinarProfileActivity : LtgActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutor_webinar_profile)
        val ids = intent.getStringArrayListExtra(WEBINARS_ARG)
        WebinarFactory.webinarApi.getWebinars()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ all ->
                val webinars = all.filter { it.id in ids }
                webinars.firstOrNull()?.tutor?.let { title = "${it.first_name.value} ${it.last_name.value}" }
                val layout = findViewById<WebinarLayout>(R.id.webinar_layout)
                layout.setWebinarItemHandler(WebinarItemHandler(this, webinars, object : WebinarItemHandler.EnrollListener {
                    override fun onEnrolled(position: Int) = layout.adapter.notifyDataSetChanged()
                }))
                layout.update(webinars)
            }, { Log.e("Webinar", it.message, it) })
    }

    companion object {
        private const val WEBINARS_ARG = "tutor_webinars"

        @JvmStatic
        fun newTutorProfile(context: Context?, tutorWebinars: List<Webinar>): Intent =
            Intent(context, TutorWebinarProfileActivity::class.java)
                .putStringArrayListExtra(WEBINARS_ARG, ArrayList(tutorWebinars.map { it.id }))
    }
}

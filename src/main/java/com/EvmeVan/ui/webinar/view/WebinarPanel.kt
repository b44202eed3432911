/*
 * Shows a banner for free webinars. It starts loading the webinar list as soon as it is built and
 * settles into one of three states: a registered webinar, a pointer to the online course once the
 * stored "free_webinar_joind" flag is set, or a rotation through upcoming free webinars.
 * setPanelLayout restyles the panel for a state and records it, and the click handler routes by
 * that same state. While the panel is registered, a ten-second timer moves it to the join state
 * once the webinar is in session. The timers live in two disposables, and both refresh and
 * detaching from the window dispose them.
 */
package com.EvmeVan.ui.webinar.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.res.ResourcesCompat
import android.text.Html
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView

import com.EvmeVan.R
import com.EvmeVan.analytics.AnalyticsEvent
import com.EvmeVan.app.LocalStorage
import com.EvmeVan.app.LtgApp
import com.EvmeVan.ui.webinar.WebinarActivity
import com.EvmeVan.ui.webinar.WebinarFactory
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.util.Util

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

class WebinarPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Resolved once at construction. It serves as the background for the upcoming and previous
     * states and also colours the enroll text.
     */
    private val backgroundColor = ResourcesCompat.getColor(resources, R.color.light, LtgApp.getInstance().theme)
    private val masteredColor = ResourcesCompat.getColor(resources, R.color.mastered, LtgApp.getInstance().theme)
    internal var webinar: Webinar? = null

    /**
     * PANEL_UPCOMING (0) is the starting state, so a click before any load finishes opens the
     * webinar screen.
     */
    private val PANEL_JOIN = 1
    internal val PANEL_PREVIOUS = 2
    internal val PANEL_REGISTERED = 3
    internal val PANEL_UPCOMING = 0
    private var panelLayout = PANEL_UPCOMING
    internal var onReady: OnComponentReadyListener? = null
    private var interval: Disposable? = null
    /**
     * Drives the rotation of upcoming webinars. It is kept apart from interval so that the
     * registered timer and the rotation can be stopped on their own.
     */
    internal var listInterval: Disposable? = null

    init {
        RelativeLayout.inflate(context, R.layout.view_webinar_panel, this)
        setBackgroundColor(backgroundColor)
        val padding = Util.convertToPixels(10f)
        setPadding(padding, padding, padding, padding)
        findViewById<TextSwitcher>(R.id.className).setInAnimation(context, R.anim.abc_slide_in_bottom)
        // Results arrive through the main-thread scheduler, so a listener set on the main thread
        // right after construction is already in place when they come in.
        refresh()
        setOnClickListener {
            when (panelLayout) {
                PANEL_JOIN -> {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webinar?.joinUrl)))
                    AnalyticsEvent("Banner Click").set("Type", "Live Session").send()
                }
                PANEL_UPCOMING, PANEL_REGISTERED -> {
                    context.startActivity(WebinarActivity.newInstance(context, source = WebinarActivity.SOURCE_BANNER))
                    AnalyticsEvent("Banner Click").set("Type", "Live Session").send()
                }
                PANEL_PREVIOUS -> {
                    // The previous state opens the online course tab and is logged as "Course",
                    // not "Live Session".
                    context.startActivity(WebinarActivity.newInstance(context, WebinarActivity.ONLINE_COURSE_TAB, source = WebinarActivity.SOURCE_BANNER))
                    AnalyticsEvent("Banner Click").set("Type", "Course").send()
                }
            }
        }
    }

    /**
     * The background and the enroll text always get the same colour. The join and registered
     * states use masteredColor, and only the previous state switches to the course icon.
     */
    internal fun setPanelLayout(value: Int) {
        panelLayout = value
        var color = backgroundColor
        var icon = R.drawable.ic_online_class
        if (value == PANEL_JOIN) {
            color = masteredColor
            // Stops the in-session check so the timer does not keep calling
            // setPanelLayout(PANEL_JOIN) every ten seconds.
            interval?.dispose()
            findViewById<TextView>(R.id.enroll).text = LtgApp.getInstance().getString(R.string.join_class)
        } else if (value == PANEL_UPCOMING) {
            findViewById<TextView>(R.id.enroll).text = context.getString(R.string.enroll)
        } else if (value == PANEL_PREVIOUS) {
            icon = R.drawable.ic_online_course
            // setCurrentText replaces the title without the slide-in animation that setText would
            // play.
            findViewById<TextSwitcher>(R.id.className).setCurrentText(context.getString(R.string.online_course_short_title).toUpperCase())
            findViewById<TextView>(R.id.enroll).text = context.getString(R.string.enroll)
        } else if (value == PANEL_REGISTERED) {
            color = masteredColor
            findViewById<TextView>(R.id.enroll).text = context.getString(R.string.enrolled)
            // startTimer disposes any earlier timer first, so repeated registered updates keep
            // only one timer running.
            startTimer()
        }
        findViewById<ImageView>(R.id.webinarIcon).setImageResource(icon)
        setBackgroundColor(color)
        findViewById<TextView>(R.id.enroll).setTextColor(color)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        interval?.dispose()
        listInterval?.dispose()
    }

    private fun startTimer() {
        interval?.dispose()
        // The first tick fires at once, so a webinar that is already in session switches to join
        // right away. A null webinar counts as not in session.
        interval = Observable.interval(0, 10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ if (webinar?.inSession == true) setPanelLayout(PANEL_JOIN) })
    }

    fun setOnComponentReadyListener(onComponentReadyListener: OnComponentReadyListener) {
        onReady = onComponentReadyListener
    }

    /**
     * Both timers are disposed before the new load, so timers from the old state cannot act on the
     * new result.
     */
    fun refresh(hardRefresh: Boolean = false) {
        interval?.dispose()
        listInterval?.dispose()
        WebinarFactory.webinarApi.getWebinars(hardRefresh)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ webinarsList ->
                    val webinars = webinarsList.filter {
                        // Only FREE webinars count. Paid ones never reach any state.
                        it.webinarType == Webinar.WebinarType.FREE
                    }
                    // An empty list after filtering goes to onError.
                    if (webinars.size >= 1) {
                        // If several webinars are registered, the first one in list order wins.
                        webinar = webinars.firstOrNull {
                            it.isRegistered
                        }
                        if (webinar != null) {
                            setWebinarDetails(webinar!!)
                            setPanelLayout(PANEL_REGISTERED)
                            // A registered webinar with no join URL triggers one hard refresh.
                            // Returning here means onReady fires once that hard refresh has
                            // returned, whether or not it carries a join URL.
                            if (webinar?.joinUrl == null && !hardRefresh) {
                                // This hard refresh disposes the timer that setPanelLayout just
                                // started. The second result restarts it when it sets the
                                // registered state again.
                                refresh(true)
                                return@subscribe
                            }
                            onReady?.onReady()
                        } else if (LocalStorage.getInstance().getBoolean("free_webinar_joind")) {
                            // Reached when no free webinar is registered and the stored flag is
                            // true.
                            setPanelLayout(PANEL_PREVIOUS)
                            onReady?.onReady()
                        } else {
                            // Rotate through the upcoming free webinars every few seconds
                            var position = 0
                            listInterval?.dispose()
                            // Ticks start at once and repeat every three seconds. With three
                            // webinars the index runs 0, 1, 2, 0 and so on.
                            listInterval = Observable.interval(0, 3, TimeUnit.SECONDS)
                                    .map {
                                        // The size check above guarantees at least one element, so
                                        // index 0 always exists.
                                        webinars[position]
                                    }
                                    .doAfterNext { _ ->
                                        position++
                                        if (position >= webinars.size)
                                            // Wrapping keeps position within 0 up to size minus 1.
                                            position = 0
                                    }
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({ webinar -> setWebinarDetails(webinar) })
                            // Each rotated setWebinarDetails call also overwrites the webinar
                            // field, so the field holds whichever webinar is showing.
                            setPanelLayout(PANEL_UPCOMING)
                            onReady?.onReady()
                        }
                    } else
                        onReady?.onError()
                }, {
                    Log.e("webinarApi error", it.message, it)
                    onReady?.onError()
                })
    }

    internal fun setWebinarDetails(webinar: Webinar) {
        this.webinar = webinar
        // The pattern gives an abbreviated weekday, the month, the day and a 12-hour time with
        // AM/PM, in the default locale.
        val timeFormat = SimpleDateFormat("EEE, MMM d, h:mm a")
        // The title goes on the first line and the start time in bold on the second. setText plays
        // the slide-in animation set up in init.
        findViewById<TextSwitcher>(R.id.className).setText(Html.fromHtml(webinar.title + "<br><b>" + timeFormat
                .format(webinar.startDate) + "</b>"))
    }

    /**
     * Only refresh calls these methods: onReady once a state is shown, onError for an empty list
     * or a failed request.
     */
    interface OnComponentReadyListener {
        fun onReady()
        fun onError()
    }
}

package com.EvmeVan.ui.webinar.data

import com.EvmeVan.db.content.Tutor
import java.text.SimpleDateFormat
import java.util.Date

/**
 * One class as the webinar service lists it. The organizer marks a class in its description:
 * "[course]" makes it an online course, "[tutor:<tutor id>]" links it to a tutor row.
 * The registration fields are filled from the registrants list.
 */
data class Webinar(
    val id: String,
    val title: String,
    val description: String,
    var registrantKey: Long? = null,
    var joinUrl: String? = null,
    var attendees: Int = 0,
    var isRegistered: Boolean = false,
    val times: List<WebinarTimes>
) {
    data class WebinarTimes(val startTime: Date, val endTime: Date)

    enum class WebinarType { FREE, COURSE }

    private val tags = TAG.findAll(description).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    val webinarType get() = if (tags.containsKey("course")) WebinarType.COURSE else WebinarType.FREE

    val tutor: Tutor? by lazy { tags["tutor"]?.let { Tutor.table.getBy(Tutor.properties.id, it).firstOrNull() } }

    val cleanDescription get() = description.replace(TAG, "").trim()

    val startDate: Date get() = times.first().startTime

    val endDate: Date get() = times.last().endTime

    val seatsLeft get() = MAX_SEATS - attendees

    /** The class can be joined from a quarter of an hour before it starts until it ends. */
    val inSession get() = joinUrl != null && System.currentTimeMillis() in startDate.time - JOIN_BEFORE..endDate.time

    companion object {
        private val TAG = Regex("\\[(course|tutor)(?::([^\\]]*))?]", RegexOption.IGNORE_CASE)
        private const val MAX_SEATS = 100
        private const val JOIN_BEFORE = 15 * 60 * 1000L
        val dateFormat = SimpleDateFormat("EEE, MMM d")
        val timeFormat = SimpleDateFormat("h:mm a")
        val dateTimeFormat = SimpleDateFormat("EEE, MMM d, h:mm a")
    }
}

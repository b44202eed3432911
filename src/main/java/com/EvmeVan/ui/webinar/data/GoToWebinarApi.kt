/*
 * Adapts WebinarApi to the GoToWebinar REST service. Its URLs are built from a base address that
 * is read from preferences on each access, and every request carries a fixed Authorization header.
 * JSON replies either become new Webinar objects or update a given Webinar in place. All
 * timestamps pass through one shared UTC date format.
 */
package com.EvmeVan.ui.webinar.data

import android.annotation.SuppressLint
import android.preference.PreferenceManager
import android.util.Log
import com.EvmeVan.R
import com.EvmeVan.app.LtgApp
import com.EvmeVan.db.user.User
import com.squareup.okhttp.Headers
import com.squareup.okhttp.Response
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class GoToWebinarApi : WebinarApi() {

    private val organizerKey: String =
        LtgApp.getInstance().getString(R.string.gotowebinar_organizer_key)
    private val authKey: String = LtgApp.getInstance().getString(R.string.gotowebinar_auth_key)


    /**
     * The quoted 'Z' is matched as a literal, so input must look like 2020-01-01T10:00:00Z; the
     * init block makes such times read as UTC.
     */
    @SuppressLint("SimpleDateFormat")
    var dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
    /** The service's address: the default shared preference gotowebinar_url, by default GoToWebinar's. */
    private val baseUrl get() = PreferenceManager.getDefaultSharedPreferences(LtgApp.getInstance()).getString("gotowebinar_url", "https://api.getgo.com/G2W/rest/")
    override val webinarUrl get() = "${baseUrl}organizers/$organizerKey/upcomingWebinars"
    /**
     * The %s is a format placeholder for a webinar identifier.
     */
    override val registrationUrl get() = "${baseUrl}organizers/$organizerKey/webinars/%s/registrants"
    override val headers: Headers = Headers.of("Authorization", authKey)

    init {
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun extractWebinar(response: Response): List<Webinar> {
        val result = mutableListOf<Webinar>()
        val rawWebinars = response.body().string()

        JSONArray(rawWebinars).run {
            (0 until length())
                .map { getJSONObject(it) }
                .forEach {
                    val id = it.getString("webinarID")
                    val name = it.getString("subject")
                    val description = it.getString("description")
                    val times = it.getJSONArray("times")
                    val webinarTimes = convertWebinarTimes(times)
                    result.add(Webinar(id, name, description, times = webinarTimes))
                }
        }
        return result
    }

    /**
     * Copies the registrant key and join URL from the first registrant whose email equals the
     * current user's. Without a match both fields stay as they were.
     */
    override fun isRegistered(response: Response, webinar: Webinar) {
        JSONArray(response.body().string()).run {
            for (i in 0 until length()) {
                val array: JSONObject? = getJSONObject(i)
                val email: String? = array?.getString("email")
                if(email != null) {
                    val userEmail = User.singleton.get().email.value
                    if (userEmail == email) {
                        webinar.registrantKey = array?.getLong("registrantKey")
                        webinar.joinUrl = array?.getString("joinUrl")
                        break
                    }
                }

            }

            // Counts every registrant, whether or not the user was found.
            webinar.attendees = length()
        }
    }

    override fun handleRegistration(response: Response, webinar: Webinar) {
        // getString and getLong throw JSONException if the reply lacks joinUrl or registrantKey.
        JSONObject(response.body()?.string()).run {
            webinar.joinUrl = getString("joinUrl")
            webinar.registrantKey = getLong("registrantKey")
        }
    }

    private fun convertToDate(dateStr: String): Date {
        return try {
            dateFormat.parse(dateStr)
        } catch (e: Exception) {
            // A malformed time logs and falls back to the current time, so one bad entry does not
            // fail the whole webinar list.
            Log.e("javaClass", "GoToWebinar date", e)
            Date()
        }
    }

    /**
     * Yields one WebinarTimes per JSON entry, in array order.
     */
    private fun convertWebinarTimes(jsonArray: JSONArray): List<Webinar.WebinarTimes> {
        return (0 until jsonArray.length())
            .map { jsonArray.getJSONObject(it) }
            .map {
                val start = convertToDate(it.getString("startTime"))
                val end = convertToDate(it.getString("endTime"))

                Webinar.WebinarTimes(start, end)
            }
    }
}

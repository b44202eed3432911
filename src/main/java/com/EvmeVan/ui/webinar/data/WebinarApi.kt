package com.EvmeVan.ui.webinar.data

import com.EvmeVan.db.user.User
import com.squareup.okhttp.Headers
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import com.squareup.okhttp.Response
import io.reactivex.Single
import org.json.JSONObject
import java.io.IOException

/**
 * The webinar service's HTTP calls; a subclass gives the addresses, the headers and reads the answers.
 * The list is kept after the first load, with each class's registration for the current user.
 */
abstract class WebinarApi {

    abstract val webinarUrl: String
    /** The registrants of one webinar, with %s for its id. */
    abstract val registrationUrl: String
    abstract val headers: Headers

    abstract fun extractWebinar(response: Response): List<Webinar>
    /** Fills the user's registration and the attendee count from the registrants list. */
    abstract fun isRegistered(response: Response, webinar: Webinar)
    /** Fills the registration from the answer to an enrollment. */
    abstract fun handleRegistration(response: Response, webinar: Webinar)

    private val client = OkHttpClient()
    private var webinars: List<Webinar>? = null

    fun getWebinars(hardRefresh: Boolean = false): Single<List<Webinar>> = Single.fromCallable { load(hardRefresh) }

    fun getRegisteredWebinars(): Single<List<Webinar>> = getWebinars().map { it.filter { w -> w.isRegistered } }

    fun enroll(webinar: Webinar): Single<Boolean> = Single.fromCallable {
        val user = User.singleton.get()
        val body = JSONObject().put("firstName", user.first_name.value).put("lastName", user.last_name.value)
            .put("email", user.email.value).put("phone", user.phone_number.value)
        handleRegistration(call(Request.Builder().url(registrationUrl.format(webinar.id))
            .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))), webinar)
        true
    }

    fun unRegister(webinar: Webinar): Single<Boolean> = Single.fromCallable {
        call(Request.Builder().url(registrationUrl.format(webinar.id) + "/" + webinar.registrantKey).delete()).body().close()
        true
    }

    @Synchronized
    private fun load(hardRefresh: Boolean): List<Webinar> {
        if (hardRefresh || webinars == null) {
            webinars = extractWebinar(call(Request.Builder().url(webinarUrl))).onEach {
                isRegistered(call(Request.Builder().url(registrationUrl.format(it.id))), it)
                it.isRegistered = it.registrantKey != null
            }
        }
        return webinars!!
    }

    private fun call(request: Request.Builder): Response {
        val response = client.newCall(request.headers(headers).build()).execute()
        if (!response.isSuccessful) {
            response.body().close()
            throw IOException("${response.code()} ${response.message()}")
        }
        return response
    }
}

/*
 * Shares one GoToWebinarApi, created on first use, with every caller.
 */
package com.EvmeVan.ui.webinar

import com.EvmeVan.ui.webinar.data.GoToWebinarApi

object WebinarFactory {

    private val _webinar = GoToWebinarApi()

    val webinarApi: GoToWebinarApi
        get() = _webinar

}

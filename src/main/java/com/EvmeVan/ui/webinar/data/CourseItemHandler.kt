package com.EvmeVan.ui.webinar.data

import android.content.Intent
import android.net.Uri
import android.support.v4.app.FragmentActivity

class CourseItemHandler(activity: FragmentActivity, webinars: List<Webinar>) : WebinarItemHandler(activity, webinars, null) {
    private val urlPattern = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)".toRegex(
        setOf(
            RegexOption.MULTILINE,
            RegexOption.IGNORE_CASE,
            RegexOption.DOT_MATCHES_ALL
        )
    )

    override fun enroll(webinar: Webinar) {
        webinar.description?.let {
            // Opens only the first URL in the description, and does nothing without one. The match
            // can begin with the non-word character before the URL, hence it is taken from the scheme or www.
            urlPattern.find(it)?.let { result ->
                val start = result.groups[1]?.range?.first ?: result.range.first
                val match = it.substring(start, result.range.last + 1)
                val url = if (match.startsWith("www.", ignoreCase = true)) "http://$match" else match
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                )
            }
        }
    }
}

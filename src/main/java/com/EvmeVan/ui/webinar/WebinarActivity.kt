/*
 * Hosts three class listings in a pager with paging switched off, and lets the action-bar tabs
 * drive it: onTabSelected moves the pager to the tab's position, so tab order and pager positions
 * must use the same 0, 1, 2 constants. The starting tab comes from the launch intent built by
 * newInstance, or from the saved state after recreation, where onSaveInstanceState records the
 * pager's current page. The message button identifies the current user to Intercom and then opens
 * its messenger. Destroying the activity schedules a webinar local notification.
 */
package com.EvmeVan.ui.webinar

import android.app.ActionBar
import android.app.FragmentTransaction
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import com.EvmeVan.R
import com.EvmeVan.app.LtgActivity
import com.EvmeVan.app.LtgApp
import com.EvmeVan.analytics.IntercomAnalytics
import com.EvmeVan.db.user.User
import com.EvmeVan.db.user.UserNotification
import com.EvmeVan.notifications.LtgLocalNotification
import com.EvmeVan.ui.webinar.data.GoToWebinarApi
import com.appboy.Appboy
import io.intercom.android.sdk.Intercom
import kotlinx.android.synthetic.main.activity_webinar.*

class WebinarActivity : LtgActivity(), ActionBar.TabListener {

    lateinit var source: String
    internal val webinarApi: GoToWebinarApi = WebinarFactory.webinarApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webinar)

        // With no extra, this starts on FREE_WEBINAR_TAB (1).
        var selectedTab = intent.getIntExtra(SELECTED_TAB_ARG, FREE_WEBINAR_TAB)
        if (savedInstanceState != null) {
            // Saved state wins over the intent; getInt would give 0 (tutor tab) if the key were
            // missing, but onSaveInstanceState always writes it.
            selectedTab = savedInstanceState.getInt(SELECTED_TAB_ARG)
        }

        // A missing source extra falls back to SOURCE_HAMBURGER.
        source = intent.getStringExtra(SOURCE_ARG) ?: SOURCE_HAMBURGER

        webinar_pager.setPagingEnabled(false)
        webinar_pager.adapter = object : FragmentPagerAdapter(supportFragmentManager){

            // Positions must match the order tabs are added below: 0 tutor, 1 free, and any other
            // position the online course page.
            override fun getItem(position: Int): Fragment = when (position) {
                TUTOR_WEBINAR_TAB -> TutorWebinarFragment()
                FREE_WEBINAR_TAB  -> FreeClassesFragment()
                else              -> OnlineClassFragment()
            }

            // including online course
            override fun getCount(): Int {
                // Must equal the number of tabs added, since a tab's position is passed straight
                // to the pager.
                return 3
            }
        }

        actionBar?.apply {
            setTitle(getString(R.string.online_class))
            navigationMode = ActionBar.NAVIGATION_MODE_TABS
            setStackedBackgroundDrawable(ColorDrawable(resources.getColor(R.color.darken)))
            addTab(newTab().setText(R.string.tutor_webinar)
                    .setTabListener(this@WebinarActivity))
            addTab(newTab().setText(R.string.free_class).setTabListener(this@WebinarActivity))
            // including online course
            addTab(newTab().setText(R.string.online_course).setTabListener(this@WebinarActivity))
            // Selecting the tab calls onTabSelected, which moves the pager to that page.
            selectTab(actionBar?.getTabAt(selectedTab))
        }

        messageButton.setOnClickListener {

            val intercomAnalytics = IntercomAnalytics()

            intercomAnalytics.init()
            // The user is identified before the push token is registered and the messenger opened.
            intercomAnalytics.identify(User.singleton.get(), false)

            val registrationId = Appboy.getInstance(LtgApp.getInstance()).appboyPushMessageRegistrationId
            intercomAnalytics.registerPush(registrationId)
            Intercom.client().displayMessenger()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including recreation on a configuration change.
        LtgLocalNotification.getInstance().schedule(UserNotification.NotificationType.Webinar)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The pager page equals the tab index because onTabSelected keeps them in step.
        outState.putInt(SELECTED_TAB_ARG, webinar_pager.currentItem)
    }

    override fun onTabSelected(tab: ActionBar.Tab, ft: FragmentTransaction?) {
        webinar_pager.currentItem = tab.position
    }

    override fun onTabUnselected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {}

    override fun onTabReselected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {}

    companion object {
        @JvmStatic
        fun newInstance(context: Context, tab: Int = FREE_WEBINAR_TAB, source: String): Intent {
            return Intent(context, WebinarActivity::class.java).apply {
                putExtra(SELECTED_TAB_ARG, tab)
                putExtra(SOURCE_ARG, source)
            }
        }

        @JvmStatic
        val TUTOR_WEBINAR_TAB = 0
        @JvmStatic
        val FREE_WEBINAR_TAB = 1
        // including online course
        @JvmStatic
        val ONLINE_COURSE_TAB = 2

        /**
         * Keys shared by the intent extras and the saved-state bundle.
         */
        private var SELECTED_TAB_ARG = "selected_tab"
        private var SOURCE_ARG = "source"

        @JvmStatic
        val SOURCE_BANNER = "Banner"
        @JvmStatic
        val SOURCE_HAMBURGER = "Hamburger"

        @JvmField
        val WEBINAR_NOTIFICATION = "webinar_notification"

        @JvmField
        var WEBINAR_NOTIFICATION_EARLY = "webinar_notification_early"
    }

}

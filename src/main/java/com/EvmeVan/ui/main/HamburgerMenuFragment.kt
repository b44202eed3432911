/*
 * Builds the app's side menu as a fragment: a profile header with avatar, nickname, target score
 * and test date, above a vertical list of clickable entries. initHamburgerItemList empties the
 * list container and fills it from the create* factory methods. Each factory wraps an icon, a
 * title, optional badge text and a click listener in a HamburgerMenuItem that logs a "Hamburger
 * Menu" analytics event. Which entries appear depends on boolean resources, Mixpanel tweaks,
 * billing state and the user's country and language. The list is rebuilt when the view is created,
 * when webinars arrive, one second after each resume, and on a sticky scholarship event, with
 * EventBus registration paired between onResume and onPause.
 */
package com.EvmeVan.ui.main

import android.app.AlertDialog
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.EvmeVan.R
import com.EvmeVan.analytics.AnalyticsEvent
import com.EvmeVan.analytics.TweakManager
import com.EvmeVan.app.LocalStorage
import com.EvmeVan.app.LtgActivity
import com.EvmeVan.db.content.QuestionOfTheDay
import com.EvmeVan.db.user.Attempt
import com.EvmeVan.db.user.BookmarkedFlashcard
import com.EvmeVan.db.user.BookmarkedQuestion
import com.EvmeVan.db.user.User
import com.EvmeVan.db.user.UserTest
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity
import com.EvmeVan.notifications.NotificationsSettingsActivity
import com.EvmeVan.ui.billing.BillingManager
import com.EvmeVan.ui.bookmarks.BookmarksListActivity
import com.EvmeVan.ui.flatpages.RateUsActivity
import com.EvmeVan.ui.flatpages.ScholarshipActivity
import com.EvmeVan.ui.flatpages.ScholarshipDialog
import com.EvmeVan.ui.flatpages.ShareUsActivity
import com.EvmeVan.ui.loan.LoanMatcherActivity
import com.EvmeVan.ui.newsfeed.NewsfeedActivity
import com.EvmeVan.ui.questionnaire.ProfileEvaluationDialogFragment
import com.EvmeVan.ui.questionoftheday.QuestionOfTheDayListActivity
import com.EvmeVan.ui.schools.SchoolWorldActivity
import com.EvmeVan.ui.schools.SchoolsManager
import com.EvmeVan.ui.settings.SettingsActivity
import com.EvmeVan.ui.touchdown.TouchDownActivity
import com.EvmeVan.ui.tutors.TutorListActivity
import com.EvmeVan.ui.webinar.WebinarActivity
import com.EvmeVan.ui.webinar.WebinarFactory
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.user.UserInfo
import com.EvmeVan.user.UserProfileProgress
import com.EvmeVan.user.UserProgress
import com.EvmeVan.util.Util
import com.facebook.drawee.view.SimpleDraweeView
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Header views are looked up only when a user exists, so every view field stays null without one
 * and the null checks below then skip the header work.
 */
class HamburgerMenuFragment : Fragment() {

    /**
     * Assigned only in onViewCreated when a user exists; the delayed resume task checks it for
     * null before loading the avatar.
     */
    private var profileImage: SimpleDraweeView? = null
    /**
     * Only read in onDestroy, which dismisses it if it is still showing so it does not outlive the
     * fragment.
     */
    internal var progressDialog: ProgressDialog? = null
    /**
     * Null until onViewCreated finds it, and initUserName does nothing while it is null, so early
     * or user-less calls are harmless.
     */
    private var userNameTv: TextView? = null
    /**
     * Reassigned from the current view on every rebuild rather than cached, so a recreated view is
     * never filled through a stale reference.
     */
    private var hamburgerList: LinearLayout? = null
    /**
     * Reloaded on each resume as the UserTest of type Real with the key 1; the target score and
     * the test date both read from it, and a null test yields empty text for both.
     */
    private var realUserTest: UserTest? = null
    /**
     * Starts empty, so the online class entry shows its prompt badge until the fetch below returns
     * a non-empty list.
     */
    private var mWebinars: List<Webinar> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hamburger_menu, container, false)
    }

    /**
     * Wires the header, builds the list once, then starts the webinar fetch that triggers a second
     * build; without a user none of this runs.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val user = User.singleton.get()
        if (user != null) {
            profileImage = view?.findViewById<View>(R.id.hamburger_user_photo) as SimpleDraweeView
            userNameTv = view!!.findViewById<View>(R.id.user_name) as TextView
            initUserName()
            // The profile header opens ProfileActivity, logs the tap, then passes a back press to
            // the host activity.
            view.findViewById<View>(R.id.profile_layout).setOnClickListener {
                val intent = Intent(activity, ProfileActivity::class.java)
                startActivity(intent)
                AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Profile", false)
                    .send()
                activity!!.onBackPressed()
            }
            // The list is built at once with the entries that need no network data; the online
            // class badge is corrected when webinars arrive.
            initHamburgerItemList(this.view)

            // load webinars for the online class item
            if(TweakManager.instance.isOnlineCourseOffered()) {
                // The fetch runs on the io scheduler and delivers on the main thread, which the
                // rebuild needs because it touches views; the error callback does nothing, so the
                // list keeps its earlier state.
                WebinarFactory.webinarApi
                    .getWebinars(false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        mWebinars = it
                        // getView() is null if the view was destroyed before the response, and
                        // initHamburgerItemList then does nothing.
                        initHamburgerItemList(this.getView())
                    }, {})
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val mainPageObserver = Handler()
        // The runnable runs on the main thread one second later; by then the fragment may be
        // detached or its view gone, so both are checked before any view work.
        mainPageObserver.postDelayed(Runnable {
            if (!isAdded) {
                return@Runnable
            }
            if (view == null) {
                return@Runnable
            }

            // Rebuilt on every resume so counts and done badges reflect changes made on other
            // screens, such as new bookmarks or solved questions.
            initHamburgerItemList(view)

            val user = User.singleton.get()
            // Reread here so the score and date shown after a resume come from current data.
            realUserTest = UserTest.table.getBy(UserTest.TestType.Real, 1)

            if (profileImage != null && user.avatar != null) {
                val avatar = user.avatar
                // An empty avatar value leaves whatever image the view already shows.
                if (!TextUtils.isEmpty(avatar!!.getValue())) {
                    profileImage!!.setImageURI(Uri.parse(avatar.getValue()), context)
                }
            }

            // The safe cast gives null when the id is missing or not a TextView, and the score
            // text is then simply not set.
            val userDesiredScoreTv = view?.findViewById<View>(R.id.user_desired_score) as? TextView
            var totalScore: String = ""
            // The resource flag chooses between one overall target score and a per-category
            // summary. With no real test or no target, the overall branch shows an empty score.
            if (resources.getBoolean(R.bool.ltg_property_show_total_score)) {
                val targetScore = realUserTest?.targetScore
                totalScore = targetScore?.stringValue ?: ""
            } else {
                // Each category with a target adds its title's first character, two spaces, the
                // whole target and a space; targets 160 and 165 for titles starting A and B give
                // "A  160 B  165 ".
                val maxCategoryInfo = StringBuilder()
                val categoryInfoList = realUserTest?.userCategoryInfoList?.all
                if (categoryInfoList != null) {
                    for (categoryInfo in categoryInfoList) {

                        val targetScore = categoryInfo.target_score
                        if (targetScore != null) {
                            val value = targetScore.value
                            if (value != null) {
                                val targetScoreInt = value.toInt()
                                maxCategoryInfo.append(categoryInfo.category.get()?.title?.value?.getOrNull(0)).append("  ").append(targetScoreInt).append(" ")
                            }
                        }
                    }
                }
                // With no real test or no categories with targets, the builder stays empty and the
                // view shows an empty string.
                totalScore = maxCategoryInfo.toString()
            }
            if (userDesiredScoreTv != null) {
                userDesiredScoreTv.text = totalScore
            }

            // formatTestDate returns an empty string when there is no real test or it has no date.
            view!!.findViewById<TextView>(R.id.user_test_date).setText(formatTestDate(realUserTest?.testDate?.value))

            // The nickname is read again so an edit made on another screen appears on return.
            initUserName()
        }, 1000)

        // Registration happens on every resume and is undone in onPause; EventBus rejects a second
        // register of the same subscriber, so these two calls must stay paired.
        EventBus.getDefault().register(this);
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this);
    }

    /**
     * Being sticky, the last posted status change is delivered as soon as the fragment registers,
     * so a change made while it was paused still rebuilds the list; the event itself is not read.
     */
    @Subscribe(sticky = true)
    fun updateScholarshipStatus(scholarshipStatusChange: ScholarshipDialog.ScholarshipStatusChange?) {
        initHamburgerItemList(view)
    }

    private fun initUserName(){
        if(userNameTv != null) {
            val user = User.singleton.get()
            userNameTv!!.setText(user.nickname.value)
        }
    }

    /**
     * Safe to call repeatedly: the container is emptied first, and the order of the addView calls
     * below is the top-to-bottom order of the menu.
     */
    private fun initHamburgerItemList(view: View?){
        // As in onViewCreated, the list is not built without a user: several items read the user.
        if(view != null && User.singleton.get() != null){
            hamburgerList = view.findViewById<View>(R.id.option_list) as LinearLayout

            if(hamburgerList != null) {
                // Without this, each rebuild would append a second copy of every entry.
                hamburgerList!!.removeAllViews()

                if(TweakManager.instance.isOnlineCourseOffered()) {
                    hamburgerList!!.addView(createOnlineClasses())
                }

                hamburgerList!!.addView(createWebAppItem())
                if(resources.getBoolean(R.bool.ltg_property_top_schools)){
                    hamburgerList!!.addView(createTopSchool())
                }
                if(resources.getBoolean(R.bool.ltg_property_school_matcher)){
                    hamburgerList!!.addView(createSchoolMatcher())
                }
                // The upgrade entry appears only while a purchase is required and the user is not
                // yet premium, so it disappears after buying once the list is rebuilt.
                if (BillingManager.getInstance().isPurchaseRequired &&
                        !BillingManager.getInstance().isPremium()) {
                    // billing
                    hamburgerList!!.addView(createBillingItem())
                }

                // The user's country code is lowercased and compared with two codes; a null
                // country code makes both comparisons false, so isCitizen is false.
                val isCitizen = User.singleton.get().country_code.value?.toLowerCase() == "in"
                        || User.singleton.get().country_code.value?.toLowerCase() == "pk"

                // The profile evaluation entry needs its resource flag on and is hidden for users
                // whose country code matches either code above.
                if(resources.getBoolean(R.bool.ltg_property_profile_evaluation) && !isCitizen){
                    hamburgerList!!.addView(createProfileEvaluation())
                }
                hamburgerList!!.addView(createQuestionOfTheDayItem())
                hamburgerList!!.addView(createBookmarkedQuestionsItem())
                // With vocabulary in the top panel's shared slot, the news feed is reached from here.
                if(resources.getBoolean(R.bool.ltg_property_have_vocabulary)){
                    // Shown only when the vocabulary flag is set.
                    hamburgerList!!.addView(createNewsfeedItem())
                }
                hamburgerList!!.addView(createTutorItem())

                if(resources.getBoolean(R.bool.ltg_property_show_scholarship)){
                    // The tweak's default is 4; only the value 0 hides the scholarship entry here,
                    // and null or any other value keeps it.
                    val sclrPos = positionTweak.get()
                    if (sclrPos == null || sclrPos != 0) {
                        hamburgerList!!.addView(createScholarship())
                    }
                }

                if(resources.getBoolean(R.bool.ltg_property_show_loan)) {
                    hamburgerList!!.addView(createLoanMatcher())
                }
                // The divider is inflated against the list for its layout params but not attached,
                // then added once explicitly in this position.
                hamburgerList!!.addView(LayoutInflater.from(context).inflate(R.layout.hamburger_divider, hamburgerList, false))

                hamburgerList!!.addView(createRateUsItem())
                hamburgerList!!.addView(createShareUsItem())
                if(resources.getBoolean(R.bool.ltg_property_show_touchdown)) {
                    // Both languages are compared by identity against the enum constants; the
                    // entry needs the touchdown flag plus one of the two Chinese languages.
                    if (UserInfo.getInstance().language === User.Language.SIMPLIFIED_CHINESE || UserInfo.getInstance().language === User.Language.TRADITIONAL_CHINESE) {
                        hamburgerList!!.addView(createMbaConsultingItem())
                    }
                }
                hamburgerList!!.addView(createNotificationsItem())
                hamburgerList!!.addView(createSettingsItem())
            }
        }
    }

    /**
     * Badge is done_simple once the evaluation is recorded in LocalStorage, otherwise the
     * no_top_school string, the same pair other entries use.
     */
    private fun createProfileEvaluation(): HamburgerMenuItem {
        var itemName : String? = null

        if (LocalStorage.getInstance().getBoolean("profile_evaluation_done")){
            itemName = getString(R.string.done_simple)
        } else {
            itemName = getString(R.string.no_top_school)
        }

        return HamburgerMenuItem(requireContext(), item = HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_profile_evaluation, R.string.profile_evaluation, itemName, listener = View.OnClickListener {
            AnalyticsEvent("Hamburger Menu")
                .set("Button Type", "Free Profile Eval", false)
                .send()

            // The extra analytics event fires only while the evaluation is not yet done; the menu
            // event above fires on every tap.
            if (!LocalStorage.getInstance().getBoolean("profile_evaluation_done")){
                AnalyticsEvent("Profile Evaluation ApB").send()
            }

            (activity as LtgActivity).startAppBoyDelay(LtgActivity.OnAppBoyEvent {
                // The dialog is shown from the callback handed to startAppBoyDelay, so it appears
                // only when the host LtgActivity runs that callback; the cast requires that host
                // type.
                val dialog = ProfileEvaluationDialogFragment()
                dialog.show(activity!!.supportFragmentManager, "profile")
            })
        }))
    }

    private fun createLoanMatcher(): HamburgerMenuItem {
        var itemName : String? = null

        // Three badge states: done once a loan amount is stored, the prompt while the citizenship
        // question is unanswered, and no badge (null) once it is answered without an amount.
        if (LocalStorage.getInstance().getInteger("loan_amount") != null){
            itemName = getString(R.string.done_simple)
        } else {
            if (!LocalStorage.getInstance().getBoolean("loan_citizen_answered")){
                itemName = getString(R.string.no_top_school)
            }
        }

        return HamburgerMenuItem(requireContext(), item = HamburgerMenuItem.HamburgerDataItem(R.drawable.loan_matcher, R.string.loan_matcher, itemName, listener = View.OnClickListener {
            val intent = Intent(activity, LoanMatcherActivity::class.java)
            startActivity(intent)
            AnalyticsEvent("Hamburger Menu")
                .set("Button Type", "Loan Matcher", false)
                .send()
        }))
    }

    private fun createTopSchool(): HamburgerMenuItem {
        // Only the first top school's logo is used; a null or empty list leaves the URL null, so
        // the image has only the drawable id given beside it.
        val schools = SchoolsManager.getInstance().topSchools
        var schoolLogoUrl : String? = null
        if(schools != null && schools.size > 0){
            schoolLogoUrl = schools[0]?.logo?.value
        }

        return HamburgerMenuItem(requireContext(), isEnableHeader = true, item = HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_top_schools, R.string.top_schools_title,
            image = HamburgerMenuItem.HamburgerImage(schoolLogoUrl, R.drawable.rectool_icon_add),
            listener = View.OnClickListener {
                val intent = Intent(activity, SchoolWorldActivity::class.java)
                // The extra key is spelled as it stands and carries the tab's ordinal, so the
                // receiving activity must read the same key, and reordering SchoolsTabs changes
                // which tab opens.
                intent.putExtra("selectd_tab", SchoolWorldActivity.SchoolsTabs.TOP_SCHOOLS.ordinal)
                startActivity(intent)
                AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Top Schools", false)
                    .send()
            }))
    }

    private fun createScholarship(): HamburgerMenuItem {
        var itemName : String? = null

        // A non-empty taken date means done; otherwise a set scholarship_sm_done flag gives an
        // empty-string badge rather than null, and neither gives the prompt.
        if (!TextUtils.isEmpty(LocalStorage.getInstance().get("scholarship_taken_date"))){
            itemName = getString(R.string.done_simple)
        } else {
            if (LocalStorage.getInstance().getBoolean("scholarship_sm_done")){
                itemName = ""
            } else {
                itemName = getString(R.string.no_top_school)
            }
        }

        return HamburgerMenuItem(requireContext(), item = HamburgerMenuItem.HamburgerDataItem(R.drawable.scholarship, R.string.scholarship, itemName, listener = View.OnClickListener {
            val intent = Intent(activity, ScholarshipActivity::class.java)
            startActivity(intent)
            AnalyticsEvent("Hamburger Menu")
                .set("Button Type", "Scholarship", false)
                .send()
            AnalyticsEvent("Scholarship")
                .set("Source", "Hamburger", false)
                .send()
        }))
    }

    private fun createSchoolMatcher(): HamburgerMenuItem{
        // The logo comes from the user's recommended school when there is one; the fallback
        // drawable tells a started but unfinished matcher apart from an unstarted one.
        val school = User.singleton.get().recommended_school.get()
        var schoolLogoUrl : String? = null
        if(school != null) {
            schoolLogoUrl = school.logo.value
        }
        val schoolMatcherDefaultImage: Int

        if(UserProfileProgress.getInstance().isStartedSchoolMatcher()){
            schoolMatcherDefaultImage = R.drawable.ic_school_not_completed
        } else {
            schoolMatcherDefaultImage = R.drawable.rectool_icon_add
        }

        return HamburgerMenuItem(requireContext(), isEnableHeader = true, item = HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_school_matcher, R.string.school_matcher,
            image = HamburgerMenuItem.HamburgerImage(schoolLogoUrl, schoolMatcherDefaultImage),
            listener = View.OnClickListener {
                val intent = Intent(activity, SchoolWorldActivity::class.java)
                // Same key and ordinal convention as the top schools entry, selecting the matcher
                // tab.
                intent.putExtra("selectd_tab", SchoolWorldActivity.SchoolsTabs.SCHOOL_MATCHER.ordinal)
                startActivity(intent)
                AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "School Matcher", false)
                    .send()
            }))
    }

    private fun createOnlineClasses(): HamburgerMenuItem {
        // The badge shows the prompt until a non-empty webinar list has loaded, then becomes null,
        // so this entry's look depends on the fetch in onViewCreated.
        return HamburgerMenuItem(requireContext(), isEnableHeader = true, item = HamburgerMenuItem.HamburgerDataItem(R.drawable.online_class_hamburger, R.string.online_class,
            if (mWebinars.size > 0) null else getString(R.string.no_top_school),
            listener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    // newInstance builds the intent from the context with the free webinar tab and
                    // the hamburger source.
                    startActivity(WebinarActivity.newInstance(requireContext(), WebinarActivity.FREE_WEBINAR_TAB, WebinarActivity.SOURCE_HAMBURGER))
                    AnalyticsEvent("Hamburger Menu")
                        .set("Button Type", "Online Class", false)
                        .send()
                }
            })
        )
    }

    private fun createTutorItem(): HamburgerMenuItem {

        return HamburgerMenuItem(requireContext(), item = HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_tutor, R.string.tutor,
            listener = View.OnClickListener {
                val intent = Intent(activity, TutorListActivity::class.java)
                startActivity(intent)
                AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Tutor", false)
                    .send()
            }))
    }

    private fun createBillingItem(): HamburgerMenuItem {

        return HamburgerMenuItem(requireContext(), isEnableHeader = true, item = HamburgerMenuItem.HamburgerDataItem(R.drawable.upgrade_my_app, R.string.upgrade_app,
                listener = View.OnClickListener {
                    // The purchase flow is started from the host activity cast to LtgActivity,
                    // with the menu given as the purchase source.
                    BillingManager.getInstance().startPurchaseActivity(activity as LtgActivity, BillingManager.PurchaseSource.HamburgerMenu)
                    AnalyticsEvent("Hamburger Menu")
                            .set("Button Type", "Billing", false)
                            .send()
                }))
    }

    private fun createNotificationsItem(): HamburgerMenuItem {

        return HamburgerMenuItem(requireContext(), item = HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_notifications, R.string.notifications_activity,
                listener = View.OnClickListener {
                    val intent = Intent(activity, NotificationsSettingsActivity::class.java)
                    startActivity(intent)
                    AnalyticsEvent("Hamburger Menu")
                        .set("Button Type", "Notification", false)
                        .send()
                }))
    }

    private fun createWebAppItem(): HamburgerMenuItem {
        // The icon is resolved with the activity's theme, and the title is the web_app string
        // formatted with the test name in upper case.
        val webAppIcon = ResourcesCompat.getDrawable(this.resources, R.drawable.web_app, activity!!.theme)
        var resId = R.string.web_app
        val testname = getString(R.string.test_name).toUpperCase()
        return HamburgerMenuItem(requireContext(), isEnableHeader = true, item = HamburgerMenuItem.HamburgerDataItem(webAppIcon, getString(resId, testname), null, listener = object : View.OnClickListener {
            override fun onClick(view: View) {
                AnalyticsEvent("Tap On Web Hamburger Menu ApB").send()
                (activity as LtgActivity).startAppBoyDelay(LtgActivity.OnAppBoyEvent {
                    // The browser intent, whose address is built from the test_name string, is
                    // started only from the startAppBoyDelay callback, while the analytics event
                    // below is sent at once.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://" + getString(R.string.test_name) + ".examprep.example/login?src=hamburger_menu_android"))
                    startActivity(intent)
                })
                AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Web", false)
                    .send()
            }
        }))
    }

    private fun createBookmarkedQuestionsItem(): HamburgerMenuItem {
        // Sums bookmarked questions and flashcards, plus bookmarked vocabulary when that flag is
        // on; 3 questions, 2 flashcards and 4 vocabulary bookmarks give the badge "9", and 0 gives
        // a null badge.
        var numToSolved = BookmarkedQuestion.table.count + BookmarkedFlashcard.table.count
        if(resources.getBoolean(R.bool.ltg_property_have_vocabulary)){
            numToSolved += UserVocabularyFlashcardActivity.table.getBy(UserVocabularyFlashcardActivity.properties.is_bookmarked, true).size
        }
        val numBookmarks = if (numToSolved == 0) null else "" + numToSolved
        // The total is also recorded as a user profile attribute on every rebuild.
        AnalyticsEvent("User Bookmarks").setProfileAttribute(numToSolved)
        return HamburgerMenuItem(requireContext(), item = HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_hamburger_bookmark, R.string.bookmarks, numBookmarks,
                listener = object : View.OnClickListener {

                    override fun onClick(view: View) {

                        // The choice uses the count captured when the entry was built; with no
                        // bookmarks an alert is shown instead of opening an empty list.
                        if (numBookmarks != null) {
                            val intent = Intent(activity, BookmarksListActivity::class.java)
                            startActivity(intent)
                        } else {
                            AlertDialog.Builder(activity)
                                .setMessage(R.string.no_bookmark_questions)
                                .setNegativeButton(R.string.choice_ok, null)
                                .show()
                        }
                        AnalyticsEvent("Hamburger Menu")
                            .set("Button Type", "Bookmarks", false)
                            .send()
                    }
                }))
    }

    private fun createNewsfeedItem(): HamburgerMenuItem {

        return HamburgerMenuItem(requireContext(), item = HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_newsfeed, R.string.news_feed_title,
                listener = View.OnClickListener {
                    val intent = Intent(activity, NewsfeedActivity::class.java)
                    startActivity(intent)
                    AnalyticsEvent("Hamburger Menu")
                        .set("Button Type", "Newsfeed", false)
                        .send()
                }))
    }

    private fun createMbaConsultingItem(): HamburgerMenuItem {
        // The icon is resolved with the activity theme and the title is an empty string, so the
        // drawable alone identifies this entry.
        val mbaIcon = ResourcesCompat.getDrawable(this.resources, R.drawable.mba, activity!!.theme)
        return HamburgerMenuItem(requireContext(), item = HamburgerMenuItem.HamburgerDataItem(mbaIcon, "", listener = View.OnClickListener {
            val intent = Intent(activity, TouchDownActivity::class.java)
            startActivity(intent)
            AnalyticsEvent("Hamburger Menu")
                .set("Button Type", "Touchdown", false)
                .send()
        }))
    }

    private fun createRateUsItem(): HamburgerMenuItem {

        // The title and the click action both read the tweak (default true): true rates the app
        // directly, false opens RateUsActivity.
        val titleId = if(rateUsTweak.get()) R.string.rate_us else R.string.unlock_extra_content
        return HamburgerMenuItem(requireContext(), item = HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_unlock, titleId,
                listener = View.OnClickListener {
                    if(rateUsTweak.get()){
                        UserInfo.getInstance().rateTheApp(activity as Activity)
                    } else {
                        val intent = Intent(activity, RateUsActivity::class.java)
                        activity!!.startActivity(intent)
                    }
                    AnalyticsEvent("Hamburger Menu")
                        .set("Button Type", "Unlock Extra Content", false)
                        .send()
                }))
    }

    private fun createQuestionOfTheDayItem(): HamburgerMenuItem {
        // Counts available questions not yet solved from the question-of-the-day source; 150
        // unsolved give "100+", 7 give "7" and 0 give a null badge.
        var questionOfTheDays = QuestionOfTheDay.table.availableQuestions
        var numToSolved = 0
        for (questionOfTheDay in questionOfTheDays){
            if(!UserProgress.getInstance().isSolved(questionOfTheDay.question.stringValue, Attempt.SourceType.QuestionOfTheDay)){
                numToSolved += 1
            }
        }
        val itemName : String?

        if (numToSolved > 100){
            itemName = "100+"
        } else {
            if (numToSolved == 0){
                itemName = null
            } else {
                itemName = "" + numToSolved
            }
        }
        return HamburgerMenuItem(requireContext(), item = HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_qotd, R.string.question_of_the_day,
                itemName,
                listener = View.OnClickListener {
                    val intent = Intent(activity, QuestionOfTheDayListActivity::class.java)
                    startActivity(intent)
                    AnalyticsEvent("Hamburger Menu")
                        .set("Button Type", "QOD", false)
                        .send()
                }))
    }

    private fun createShareUsItem(): HamburgerMenuItem {

        return HamburgerMenuItem(requireContext(), item = HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_share, R.string.share_only,
            listener = View.OnClickListener {
                val intent = Intent(activity, ShareUsActivity::class.java)
                startActivity(intent)
                AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Share Us", false)
                    .send()
            }))
    }

    private fun createSettingsItem(): HamburgerMenuItem {

        return HamburgerMenuItem(requireContext(), item = HamburgerMenuItem.HamburgerDataItem(R.drawable.ic_settings, R.string.action_settings,
                listener = View.OnClickListener {
                    val intent = Intent(activity, SettingsActivity::class.java)
                    // Started through the host activity with request code 126, so the result goes
                    // to the activity's onActivityResult, not the fragment's.
                    activity!!.startActivityForResult(intent, 126)
                    AnalyticsEvent("Hamburger Menu")
                        .set("Button Type", "Settings", false)
                        .send()
                }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses a still-visible progress dialog when the fragment is destroyed.
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    companion object {

        /**
         * Both Mixpanel tweaks live in the companion object, so every instance shares them; 4 and
         * true are the values used until a remote value arrives.
         */
        private val positionTweak = MixpanelAPI.intTweak("sclr_pos", 4)
        private val rateUsTweak = MixpanelAPI.booleanTweak("direct_rate_us", true)

        /**
         * Returns an empty string for a null date; otherwise parses the stored value with
         * Util.parseDate and formats it as abbreviated month, two-digit day and four-digit year.
         */
        fun formatTestDate(dbdate: String?): String {
            if (dbdate == null) {
                return ""
            } else {
                var locale : Locale? = null
                // Each of the three app languages maps to the matching Locale, which sets the
                // language of the month abbreviation.
                when(UserInfo.getInstance().language) {
                    User.Language.SIMPLIFIED_CHINESE -> locale = Locale.SIMPLIFIED_CHINESE
                    User.Language.TRADITIONAL_CHINESE -> locale = Locale.TRADITIONAL_CHINESE
                    User.Language.ENGLISH -> locale = Locale.ENGLISH
                }
                val sdf = SimpleDateFormat("MMM dd, yyyy", locale!!)
                return sdf.format(Util.parseDate(dbdate, true))
            }
        }
    }
}

/*
 * Builds an HTML lead report about the current user for a tutoring inquiry. compose reads the user
 * singleton and the real test record, writes a one-paragraph summary, then renders the five tables
 * from createTables row by row through the two row helpers, which HTML-encode every key and value.
 * Private helpers gather predicted scores per category and section from ScoreManager, course
 * progress as a percentage of completed question sets, billing state as words, and the user's top
 * schools. Nothing is cached, so each compose call re-reads every store it uses.
 */
package com.EvmeVan.ui.tutors

import android.text.TextUtils
import com.EvmeVan.R
import com.EvmeVan.app.LtgApp
import com.EvmeVan.db.content.Category
import com.EvmeVan.db.content.QuestionSet
import com.EvmeVan.db.content.Section
import com.EvmeVan.db.user.User
import com.EvmeVan.db.user.UserQuestionSetActivity
import com.EvmeVan.db.user.UserTest
import com.EvmeVan.score.ScoreManager
import com.EvmeVan.ui.billing.BillingManager
import com.EvmeVan.ui.schools.SchoolsManager
import com.EvmeVan.util.Util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.jvm.JvmStatic

class TutorEmail {


    companion object {

        @JvmStatic
        fun compose(): String {
            val user: User = User.singleton.get()
            val userTest: UserTest = UserTest.table.getBy(UserTest.TestType.Real, 1)
            val testDate: Date = Util.parseDate(userTest.testDate.value)
            val enrollmentDate: Date = Util.parseDate(user.enrollment_date.value)

            val state_string = user.state.value
            val userLocation: String = state_string + " " + user.country.value

            // Each Pair in scores() is joined through its own toString, so scores appear as
            // "(title, score)" groups separated by commas; progress() is a bare number with no
            // percent sign.
            val infoString: String = (user.first_name.value + " " + user.last_name.value
                    + " is from " + userLocation + ", " + "about to take the "
                    + LtgApp.getInstance().getString(R.string.test_name)
                    + " in " + parseDate(testDate) + ", "
                    + "wants to get " + userTest.targetScore.value + ", "
                    + "already completed " + progress() + " of the course and his estimated performance is: "
                    + scores().joinToString(separator = ",")
                    + ", " + "plan to enroll at " + parseDate(enrollmentDate)
                    + ", wants to enroll to these universities " + topSchools()
                    + ", " + isUnlocked() + " full app unlocked"
                    + ", " + isPurchased() + " purchased in-app")

            val allTables: Collection<Collection<Table>> = createTables(user, userTest, testDate, enrollmentDate, userLocation)
            var table_html: String = ""

            var title = "Interested in: Tutoring Service"
            table_html += "<h2>$title</h2>"
            title = "<br>"
            table_html += title

            table_html += "<h3>Lead Summary</h3>"
            // The whole summary is encoded once here, so names or school titles containing angle
            // brackets or ampersands cannot inject markup into the email.
            table_html += "<p>" + TextUtils.htmlEncode(infoString) + "</p>" + "<br><br>"


            // Each inner collection becomes its own 500-pixel table followed by line breaks.
            for (tables in allTables) {
                table_html += "<table border='0' cellpadding='6' cellspacing='0'  width=\"500\">"
                // The index counts the header row too, so shading alternates from the header: in
                // the demographic table "First name" has index 1 and stays plain, while "Last
                // name" at index 2 gets the shaded background.
                for ((index, table) in tables.withIndex()) {
                    if (table.header) {
                        table_html += insetTableHeaderWithKeyValue(table.key)
                    } else {
                        table_html += insetTableRowWithKeyValue(table.key, table.value, index)
                    }
                }
                table_html += "</table></br></br>"
            }

            return table_html

        }

        /**
         * One row of a report table; when header is true only key is rendered, spanning both
         * columns, and value is ignored.
         */
        data class Table(val key: String, val value: String, val header: Boolean = false)

        fun createTables(user: User, userTest: UserTest, testDate: Date, enrollmentDate: Date, userLocation: String): Collection<Collection<Table>> {
            /**
             * Area code and number are concatenated directly, so "N/A" appears only when both
             * parts are empty.
             */
            val phone: String = user.phone_area_code.value + user.phone_number.value
            val creationDate: Date = Util.parseDate(user.creation_date.value)
            var retVal = ArrayList<Collection<Table>>()

            retVal.add(listOf(
                    Table("Demographic Info", "", true),
                    Table("First name", user.first_name.value),
                    Table("Last name", user.last_name.value),
                    Table("Email address", user.email.value),
                    Table("Phone number", if (phone.isEmpty()) "N/A" else phone),
                    Table("Location", userLocation),
                    Table("Test", LtgApp.getInstance().getString(R.string.test_name)),
                    Table("Platform", "Android")
            ))

            retVal.add(listOf(
                    Table("Timeline info", "", true),
                    Table("Test Date", parseDate(testDate)),
                    Table("Enrollment Date", parseDate(enrollmentDate)),
                    Table("Date joined", parseDate(creationDate))
            ))

            retVal.add(listOf(
                    Table("Learning Info", "", true),
                    Table("Estimated Score", ScoreManager.getInstance().getTotalScore().toString()),
                    Table("Target test score", userTest.targetScore?.value?.toString() ?: "n/a"),
                    *scores().map { (k, v) -> Table(k, v) }.toTypedArray(),
                    Table("Course progress", progress().toString())
            ))

            retVal.add(listOf(
                    Table("Purchase history", "", true),
                    Table("Purchased", isPurchased()),
                    Table("Unlocked", isUnlocked())
            ))

            retVal.add(listOf(
                    Table("Location", "", true),
                    Table("Country", user.country.value),
                    Table("State", user.state.value),
                    Table("City", user.city.value)
            ))

            return retVal
        }

        fun insetTableHeaderWithKeyValue(value: String): String {
            // Header rows span both columns on a coloured background and carry the encoded key
            // text.
            return "<tr><td colspan=\"2\" align=\"center\" height=\"40\" style=\"background-color:#1cc2f3; color: white\">" + TextUtils.htmlEncode(value) + "</td></tr>"
        }


        fun insetTableRowWithKeyValue(key: String, value: String, index: Int): String {
            val safeKey = TextUtils.htmlEncode(key)
            val safeValue = TextUtils.htmlEncode(value)
            // Set to interlaced background colors.
            if (index % 2 == 0) {
                // Even indices get the light shaded background; both cells get fixed widths of 200
                // and 300 to fill the 500-pixel table.
                return "<tr><td align=\"left\" width=\"200\" height=\"40\" style=\"background-color:#f6fafb\">" + safeKey + "</td>" + "<td  width=\"300\" align=\"left\" height=\"40\" style=\"background-color:#f6fafb\">" + safeValue + "</td></tr>"
            } else {
                return "<tr><td width=\"200\" align=\"left\" height=\"40\">" + safeKey + "</td>" + "<td width=\"300\" align=\"left\" height = \"40\">" + safeValue + "</td></tr>"
            }
        }

        /**
         * Order is fixed: the predicted total first, then every category, then every section, each
         * in the order its table returns them.
         */
        private fun scores(): List<Pair<String, String>> {
            val retVal = ArrayList<Pair<String, String>>()

            retVal.add(Pair("predicted score", ScoreManager.getInstance().totalScore.toString()))

            Category.table.all.forEach {
                retVal.add(Pair(it.title.value, ScoreManager.getInstance().getScore(it).toString()))
            }
            Section.table.all.forEach {
                retVal.add(Pair(it.title.value, ScoreManager.getInstance().getScore(it).toString()))
            }
            return retVal
        }

        private fun parseDate(date: Date): String {
            // Output is the full English month name, a comma, and a two-digit year; a new
            // formatter is created per call, so no SimpleDateFormat instance is shared between
            // callers.
            val format = SimpleDateFormat("MMMM, yy", Locale.US)
            return format.format(date)
        }

        /**
         * Returns a whole-number percentage; for example 3 completed activities against 8 question
         * sets gives 37.5, which rounds to 38.
         */
        private fun progress(): Int {
            val questionSetTableIds = QuestionSet.table.ids.all
            val questionSetActivities =
                    UserQuestionSetActivity.table.getBy(
                            UserQuestionSetActivity.properties.questionSet,
                            questionSetTableIds as Collection<Any?>)
            val questionSetCount = questionSetTableIds.size.toDouble()
            val completedQuestionSetCount = questionSetActivities.fold(0.0) { acc, questionSetActivity ->
                acc + if (questionSetActivity.isCompleted.value)
                    1.0
                else
                    0.0
            }
            // With no question sets this divides 0.0 by 0.0, giving NaN, and Math.round turns NaN
            // into 0, so the result is 0 rather than an exception.
            val retVal = 100 * (completedQuestionSetCount / questionSetCount)
            return Math.round(retVal).toInt()
        }

        private fun isUnlocked(): String {
            return if (BillingManager.getInstance().isPremium) "Yes" else "No"
        }

        private fun isPurchased(): String {
            // A non-null access token is what counts as a purchase; the words "Did" or "Did not"
            // are used in the summary sentence and the purchase table.
            return if (BillingManager.getInstance().accessToken != null) "Did" else "Did not"
        }

        private fun topSchools(): String {
            // Display names are joined with bare commas, giving an empty string when the list is
            // empty.
            return SchoolsManager.getInstance().topSchools.map { it.list_display_name.value }.joinToString(",")
        }
    }

}

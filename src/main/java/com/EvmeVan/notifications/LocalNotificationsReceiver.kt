/*
 * Posts a local notification when a scheduled broadcast arrives, choosing its content from the
 * notification type carried in the intent. onReceive builds one shared NotificationCompat.Builder
 * and hands it to a per-type helper, which fills in the title and text and returns the
 * PendingIntent to open on tap. The notification is then posted under the type's ordinal, and
 * LtgLocalNotification schedules the next one. Question and word helpers read local tables and may
 * return null, so nothing is shown that time. Webinar content is fetched asynchronously and posted
 * from its own callback, with wording that depends on how near the start time is.
 */
package com.EvmeVan.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import com.EvmeVan.R
import com.EvmeVan.app.LocalStorage
import com.EvmeVan.app.SplashScreenActivity
import com.EvmeVan.db.content.QuestionOfTheDay
import com.EvmeVan.db.content.VocabularyDeck
import com.EvmeVan.db.content.VocabularyFlashcard
import com.EvmeVan.db.user.Attempt
import com.EvmeVan.db.user.User
import com.EvmeVan.db.user.UserNotification
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity
import com.EvmeVan.ui.webinar.WebinarActivity
import com.EvmeVan.ui.webinar.WebinarFactory
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.util.Deeplinking
import com.EvmeVan.util.Util
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale

class LocalNotificationsReceiver : BroadcastReceiver() {
    companion object {
        @JvmField
        var NOTIFICATION_TYPE = "notification-type"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Auto-cancel dismisses the notification when it is tapped. The same builder instance is
        // filled in by whichever helper runs below.
        val notificationBuilder = NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notification_head)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // A sender that omits the extra is read as 0.
        val notificationType = Util.getEnumValue(UserNotification.NotificationType::class.java, intent.getIntExtra(NOTIFICATION_TYPE, 0))
        var pendingIntent: PendingIntent? = null

        // A type with no branch here leaves pendingIntent null, so it is only rescheduled and
        // never shown.
        when (notificationType) {
            UserNotification.NotificationType.Reminder -> pendingIntent = onStudyReminderNotificationReceive(context, notificationBuilder)
            UserNotification.NotificationType.QOD -> pendingIntent = onQodNotificationReceive(context, notificationBuilder)
            UserNotification.NotificationType.WOD -> pendingIntent = onWodNotificationReceive(context, notificationBuilder)
            UserNotification.NotificationType.Webinar -> {
                // This callback runs after onReceive has returned, so goAsync keeps the broadcast
                // (and the process) alive until it finishes. An empty registration list posts
                // nothing.
                val pending = goAsync()
                // The network call runs on the io scheduler. The result is delivered on the main
                // thread before the notification is built.
                WebinarFactory.webinarApi.getRegisteredWebinars()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ webinars: List<Webinar> ->
                            if (webinars.isNotEmpty()) {
                                // Picks the registration with the earliest startDate. sortedBy is
                                // stable, so ties keep the order the API returned.
                                notificationBuilder.setContentIntent(onWebinarNotification(context, notificationBuilder, webinars.sortedBy { it.startDate }.first()))
                                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                notificationManager.notify(UserNotification.NotificationType.Webinar.ordinal, notificationBuilder.build())
                            }
                            pending.finish()
                        }, { error: Throwable? ->
                            Log.e(LocalNotificationsReceiver.javaClass.simpleName, "Webinar notification", error)
                            pending.finish()
                        })
            }
        }

        if (null != pendingIntent) {
            notificationBuilder.setContentIntent(pendingIntent)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Using the type's ordinal as the id means a new alert replaces the unread one of the
            // same type. Different types never overwrite each other.
            notificationManager.notify(notificationType!!.ordinal, notificationBuilder.build())
        }

        // Webinar alerts are not rescheduled here. The webinar branch posts from its own async
        // callback, so pendingIntent stays null for it and the shared notify above is skipped.
        if (notificationType != UserNotification.NotificationType.Webinar) {
            // This runs even when the helper returned null and nothing was posted, so a skipped
            // day still gets a next alarm.
            LtgLocalNotification.getInstance().schedule(notificationType)
        }
    }

    /**
     * Opens the app through the splash screen as if it were launched from the home screen.
     */
    private fun onStudyReminderNotificationReceive(context: Context, notificationBuilder: NotificationCompat.Builder): PendingIntent {
        notificationBuilder.setContentTitle(context.resources.getString(R.string.app_name))
        notificationBuilder.setContentText(context.resources.getString(R.string.study_notification))
        var intent = Intent(context, SplashScreenActivity::class.java)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Request code 0 with flags 0 returns the same PendingIntent on every call, which is fine
        // because this intent carries no extras.
        return PendingIntent.getActivity(context, 0, intent, 0)
    }

    private fun onQodNotificationReceive(context: Context, notificationBuilder: NotificationCompat.Builder): PendingIntent? {
        val calendar = Calendar.getInstance()
        // Locale.US keeps ASCII digits in the yyyy-MM-dd string matched against the date column.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val stringDate = dateFormat.format(calendar.time)
        val questionOfTheDayArray = QuestionOfTheDay.table.getByQuery("select * from questionoftheday where date = \'" + stringDate + "\'", null)

        if (null != questionOfTheDayArray && questionOfTheDayArray.size > 0) {
            // If several rows share today's date, only the first is used.
            val questionOfTheDay = questionOfTheDayArray[0]
            // Any attempt whose source_uuid matches the question counts as answered and suppresses
            // the notification.
            val attempts = Attempt.table.getIds().getBy(Attempt.properties.source_uuid, questionOfTheDay.uuid.value)

            // only show notification if QOD not yet attempted
            if (attempts == null || attempts.size == 0) {
                val intent = Intent(context, PreNotificationActivity::class.java)
                intent.putExtra("extra_question_of_the_day", questionOfTheDay)
                intent.putExtra("extra_arrived_from_notification", true)
                notificationBuilder.setContentTitle(context.resources.getString(R.string.qotd_notification_title))
                notificationBuilder.setContentText(questionOfTheDay.intro.value)
                notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(questionOfTheDay.intro.value))
                // Extras are not compared when Android matches PendingIntents, and flags are 0, so
                // an existing PendingIntent with the same code would be reused with its old
                // question. The code derived from the resource URI keeps each question separate;
                // toInt keeps only the low 32 bits of the Long.
                return PendingIntent.getActivity(context, Util.getIdFromUri(questionOfTheDay.resource_uri.value).toInt(), intent, 0)
            }
        }
        return null
    }

    private fun onWodNotificationReceive(context: Context, notificationBuilder: NotificationCompat.Builder): PendingIntent? {
        // get currently active deck
        val activeDeckId = LocalStorage.getInstance().get("active_vocabulary_deck")
        // A missing or empty stored id gives a null deck, which is passed on to
        // getFirstActiveDeck.
        val currentDeck = if (!TextUtils.isEmpty(activeDeckId)) VocabularyDeck.table.getById(activeDeckId) else null
        var activeDeck = VocabularyDeck.getFirstActiveDeck(currentDeck, false)

        // current deck finished. get next one
        if (null == activeDeck) {
            // Second attempt with no starting deck, used when the stored deck yields nothing.
            activeDeck = VocabularyDeck.getFirstActiveDeck(null, false)
        }

        if (null != activeDeck) {
            // for deck, get the first available flashcard, in learning state order
            val flashcards = UserVocabularyFlashcardActivity.table.getBy(UserVocabularyFlashcardActivity.properties.flashcard, activeDeck.flashcards.getIds() as Collection<Any?>)
            val learnedFlashcardMap = HashMap<String, UserVocabularyFlashcardActivity.LearningState?>()
            for (flashcard in flashcards) {
                // If a flashcard has several activity rows, the last one in the result wins.
                learnedFlashcardMap[flashcard.flashcard.getId()] = Util.getEnumValue(UserVocabularyFlashcardActivity.LearningState::class.java, flashcard.learning_state.getValue())
            }

            val flashcardsByState = HashMap<UserVocabularyFlashcardActivity.LearningState, MutableList<String>>()
            for (flashcardId in activeDeck.flashcards.getIds()) {
                // if no database entries, it's a new word
                var state = learnedFlashcardMap[flashcardId]
                // Example: a deck with cards a, b and c where only b has an activity row puts a
                // and c under NEW_WORD.
                if (state == null) {
                    state = UserVocabularyFlashcardActivity.LearningState.NEW_WORD
                }

                var flashcardsPerState = flashcardsByState[state]
                if (flashcardsPerState == null) {
                    flashcardsPerState = ArrayList()
                    flashcardsByState[state] = flashcardsPerState
                }

                flashcardsPerState.add(flashcardId)
            }

            // the enum iterates from first to last item
            for (learningState in UserVocabularyFlashcardActivity.LearningState.values()) {
                val flashcardsByCurrentState = flashcardsByState[learningState]
                if (flashcardsByCurrentState != null && !flashcardsByCurrentState.isEmpty()) {
                    // Shuffling picks a random card among those in the same state.
                    Collections.shuffle(flashcardsByCurrentState)
                    for (flashcardId in flashcardsByCurrentState) {
                        // Ids with no flashcard row are skipped, and the loop tries the next card
                        // in the group.
                        var flashcard = VocabularyFlashcard.table.getById(flashcardId)
                        if (flashcard != null) {
                            // Stores the chosen deck so the next word-of-the-day alert starts from
                            // it.
                            LocalStorage.getInstance().set("active_vocabulary_deck", activeDeck.getIdValue())
                            val intent = Intent(context, PreNotificationActivity::class.java)
                            intent.putExtra("vocabulary_deck", activeDeck)
                            intent.putExtra("first_flashcard_id", flashcard.getIdValue())
                            notificationBuilder.setContentTitle(context.resources.getString(R.string.wod_notification_title))
                            notificationBuilder.setContentText(flashcard.word.value)
                            notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(flashcard.word.value))
                            // Per-flashcard request code, for the same reason as the question of
                            // the day: extras are not compared, so each card needs a distinct
                            // PendingIntent.
                            return PendingIntent.getActivity(context, Util.getIdFromUri(flashcard.resource_uri.value).toInt(), intent, 0)
                        }
                    }
                }
            }
        }

        // Reached when no deck is found or none of its flashcards could be loaded.
        return null
    }

    /**
     * Builds early-reminder text from the webinar_early_notification string, with the title and
     * the start time in hour:minute AM/PM form. It always uses the fixed request code 234.
     */
    private fun onWebinarEarlyNotification(context: Context, notificationBuilder: NotificationCompat.Builder, webinar: Webinar): PendingIntent {
        val intent = Intent(context, PreNotificationActivity::class.java)
        intent.putExtra(WebinarActivity.WEBINAR_NOTIFICATION_EARLY, true)
        val formatter = SimpleDateFormat("h:mm a")

        val text = context.resources.getString(R.string.webinar_early_notification, webinar.title, formatter.format(webinar.startDate))
        notificationBuilder.setContentTitle(webinar.title)
        notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        return PendingIntent.getActivity(context, 234, intent, 0)
    }

    private fun onWebinarNotification(context: Context, notificationBuilder: NotificationCompat.Builder, webinar: Webinar): PendingIntent {
        val webinarTime = webinar.startDate.time
        // 23 hours is 82,800,000 ms and 15 minutes is 900,000 ms.
        val millisIn23Hours: Long = 1000L * 60 * 60 * 23
        val millisIn15Minutes: Long = 1000L * 60 * 15
        // The absolute gap is used, so a start time in the past is measured the same way as one in
        // the future.
        val timeToWebinar = Math.abs(webinarTime - Date().time)
        val titleArray = context.resources.getStringArray(R.array.webinar_notification_title)
        val textArray = context.resources.getStringArray(R.array.webinar_notification_text)
        Log.d("devtag", webinar.startDate.toString())

        // Index 0 is used 23 hours or more away and index 2 within 15 minutes. Otherwise index 1
        // gets a relative time: a webinar 2 hours away is 7,200,000 ms, which falls between the
        // two thresholds.
        val text = when {
            timeToWebinar >= millisIn23Hours -> formatWebinarTitle(context, textArray[0])
            timeToWebinar <= millisIn15Minutes -> formatWebinarTitle(context, textArray[2])
            else -> formatWebinarTitle(context, textArray[1], formatRelativeTime(webinarTime))
        }

        val title = when {
            timeToWebinar >= millisIn23Hours -> formatWebinarTitle(context, titleArray[0])
            timeToWebinar <= millisIn15Minutes -> formatWebinarTitle(context, titleArray[2])
            else -> formatWebinarTitle(context, titleArray[1], formatRelativeTime(webinarTime))
        }

        // Within 15 minutes a tap opens the join URL directly. Earlier alerts deep-link to the
        // live classes screen.
        val intent = when {
            timeToWebinar <= millisIn15Minutes -> Intent(Intent.ACTION_VIEW, Uri.parse(webinar.joinUrl))
            else -> Deeplinking.getIntent(context, "live_classes")
        }
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        // Fixed request code 236 with flags 0.
        return PendingIntent.getActivity(context, 236, intent, 0)
    }

    private fun formatRelativeTime(time: Long): String {
        // The minimum resolution of one minute means the span is never expressed in seconds.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), 1000 * 60L).toString()
    }

    private fun formatWebinarTitle(context: Context, baseString: String, minutes: String? = null): String {
        val userName = (User.singleton.get() as User).first_name.value
        // Arguments are, in order, the user's first name, the test_name string and the optional
        // relative time. Java's String.format ignores arguments a format string does not
        // reference, so the same call serves all three array entries.
        return String.format(baseString, userName, context.resources.getString(R.string.test_name), minutes)
    }
}

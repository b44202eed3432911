/*
 * Decides where a tapped notification or an ACTION_VIEW link should land, then forwards the
 * launching intent there and closes itself. onCreate records whether the app was already running
 * and copies any link URI into the DEEP_LINKING_ARGUMENT extra. onStart waits 500 ms on a cold
 * start (0 ms otherwise) and then retargets that same intent. It goes to LoaderActivity when the
 * database reports it needs updating, otherwise to a screen chosen by the first matching extra.
 * The intent is launched through a TaskStackBuilder with DashboardActivity as parent, so Back
 * leads to the dashboard.
 */
package com.EvmeVan.notifications;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.questionoftheday.QuestionOfTheDayActivity;
import com.EvmeVan.ui.vocabulary.VocabularyWodActivity;
import com.EvmeVan.ui.webinar.WebinarActivity;
import com.EvmeVan.util.Deeplinking;

public class PreNotificationActivity extends LtgActivity {

	public static final String DEEP_LINKING_ARGUMENT = "deep_link";

	/**
	 * True when no LtgActivity had been created before this one. It sets the launch delay and
	 * whether data is synced after routing.
	 */
	private boolean isAppStart;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the check sees the app state as it was before this
		// activity passed through LtgActivity.
		isAppStart = !LtgApp.getInstance().isActivityCreated();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			String deep_link = getIntent().getDataString();
			if (!TextUtils.isEmpty(deep_link)) {
				// Stores the URI on the intent itself, because onStart reads its routing extras
				// from getIntent().
				getIntent().putExtra(DEEP_LINKING_ARGUMENT, deep_link);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		int delay = isAppStart ? 500 : 0;

		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = getIntent();
				// The "from_notification" extra marks an intent already sent to LoaderActivity, so
				// an intent that carries it skips this branch and goes straight to screen routing.
				if (LtgDatabase.getInstance().checkIfNeedToUpdated() && !intent.hasExtra("from_notification")) {
					intent.setClass(PreNotificationActivity.this, LoaderActivity.class);
					intent.putExtra("from_notification", true);
					isAppStart = false;
				} else {
					// The stored int indexes the enum's values(); a missing extra gives 0, the
					// first constant.
					UserNotification.NotificationType notificationType = UserNotification.NotificationType.values()[intent.getIntExtra("notification-type", 0)];

					// Checks run in a fixed order and the first extra found wins, so an intent
					// with both a question and a deep link opens QuestionOfTheDayActivity.
					if (intent.hasExtra("extra_question_of_the_day")) {
						new AnalyticsEvent("QOD").set("Action",	"Clicks", false).send();
						intent.setClass(PreNotificationActivity.this, QuestionOfTheDayActivity.class);
					} else if (intent.hasExtra("vocabulary_deck")) {
						new AnalyticsEvent("WOD Notification Opened").send();
						intent.setClass(PreNotificationActivity.this, VocabularyWodActivity.class);
					} else if (intent.hasExtra(DEEP_LINKING_ARGUMENT)) {
						Deeplinking.setIntent(intent, PreNotificationActivity.this, intent.getStringExtra(DEEP_LINKING_ARGUMENT));
					} else if (intent.hasExtra("webinar_notification_early")) {
						intent.setClass(PreNotificationActivity.this, WebinarActivity.class);
					} else {
						if (notificationType.equals(UserNotification.NotificationType.Reminder)) {
							new AnalyticsEvent("Daily Notification").set("Action", "Clicks", false).send();
						}
						overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
						intent.setClass(PreNotificationActivity.this, DashboardActivity.class);
					}

					// Only a cold start triggers the sync and user-data refresh, since a running
					// app has already done them.
					if (isAppStart) {
						LtgApp.getInstance().syncData();
						LtgApp.getInstance().updateUserAppData();
					}
				}

				// FLAG_UPDATE_CURRENT puts this intent's extras on any matching pending intent
				// with request code 0.
				PendingIntent pendingIntent = TaskStackBuilder.create(PreNotificationActivity.this).addParentStack(DashboardActivity.class).addNextIntentWithParentStack(intent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
				// Finishes on every path, including a cancelled send, so this screen never stays
				// in the back stack.
				finish();
			}
		}, delay);
	}

	/**
	 * Answers false to the LtgActivity in-app-message hook for this routing screen.
	 */
	@Override
	protected boolean showInAppMessage() {
		return false;
	}

}

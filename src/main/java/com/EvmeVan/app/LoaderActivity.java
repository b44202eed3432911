/*
 * Shows an animated loading screen, loads local static content and, once that content is ready,
 * asks the database to download new data. When the download reports back, any new data is applied
 * locally before the user is routed on. For a login or sign-up, the user record is stamped and
 * saved first. Users who have not finished onboarding go to onboarding, users who came from a
 * notification go to the notification screen, and everyone else reaches the dashboard after the
 * app data and Stripe state are refreshed. The from-notification flag survives activity recreation
 * through the saved state.
 */
package com.EvmeVan.app;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.notifications.PreNotificationActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.util.Util;

import java.util.Date;

/**
 * LoaderActivity - Loads the local content and downloads new data before moving on
 */
public class LoaderActivity extends LtgActivity {

	public static final String FROM_NOTIFICATION_ARGUMENT = "from_notification";

    public static final String EXTRA_IS_SIGNUP = "is_signup";
    public static final String EXTRA_IS_LOGIN = "is_login";

	private boolean fromNotification;

	@Override
	protected boolean showInAppMessage() {
		return false;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    // After recreation the saved state is used rather than the intent, so the value written in
	    // onSaveInstanceState wins.
	    if(savedInstanceState == null)
		    fromNotification = getIntent().getBooleanExtra(FROM_NOTIFICATION_ARGUMENT,false);
	    else
		    fromNotification = savedInstanceState.getBoolean(FROM_NOTIFICATION_ARGUMENT);

	    AnalyticsEvent event = new AnalyticsEvent("");
        // Passing true sets the attribute only once, so the first launch date is kept on later
        // launches.
        event.setProfileAttribute("Join Date", new Date(), true);

        setContentView(R.layout.activity_loader);

        showBrainAnimation();
        TextView loading_text = (TextView) findViewById(R.id.loading_text);
        loading_text.setText(R.string.loading);

        // Load local content and download new data
        updateLocalDate();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(FROM_NOTIFICATION_ARGUMENT, fromNotification);
	}

	/**
     * updateLocalDate - Loads the local content, then downloads data once the static content is loaded
     */
    private void updateLocalDate() {
        LtgDatabase.getInstance().loadContent(true);
        // The listener is added after loading starts and removes itself on its first call, so a
        // second static-load notification cannot start another download.
        LtgDatabase.getInstance().addOnStaticLoadListener(new LtgDatabase.OnStaticLoadListener() {
            @Override
            public void onLoad() {
                LtgDatabase.getInstance().removeOnStaticLoadListener(this);
                LtgDatabase.getInstance().downloadData(LoaderActivity.this);
            }
        });
    }

	/**
	 * Called back by downloadData, which is given this activity; the next page opens only after
	 * new data is applied locally.
	 */
	@Override
	public void onDataDownloaded(boolean isNewDataDownloaded) {
		if(isNewDataDownloaded){
			LtgDatabase.getInstance().updateLocalData(new Runnable() {
				@Override
				public void run() {
					goToNextPage();
				}
			});
		} else {
			goToNextPage();
		}
	}

	private void goToNextPage() {

		User user = User.singleton.get();


		boolean isLogIn = getIntent().getBooleanExtra(EXTRA_IS_LOGIN, false);
		boolean isSignUp = getIntent().getBooleanExtra(EXTRA_IS_SIGNUP, false);
		// Only a fresh login or sign-up, marked by the intent extras, stamps the platform,
		// creation date and device id onto the user.
		if(isLogIn || isSignUp){
			user.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
			user.client_creation_date.set(Util.getUtcDate());
			user.device_uuid.set(LtgApp.ANDROID_UID);
	        // Empty names are replaced by a single space, which is not empty.
	        if(TextUtils.isEmpty(user.first_name.getValue()))
	            user.first_name.set(" ");
	        if(TextUtils.isEmpty(user.last_name.getValue()))
	            user.last_name.set(" ");
	        // A nickname is generated when the current one is empty or only whitespace, and only
	        // if an email is present.
	        if((TextUtils.isEmpty(user.nickname.getValue()) || TextUtils.getTrimmedLength(user.nickname.getValue()) <= 0) && user.email.getValue() != null){
				String nickname = Util.generateUserNickName(user.first_name.getValue(), user.last_name.getValue(), user.email.getValue());
				user.nickname.set(nickname);
			}
			// Saves and then flushes, so the stamped fields are persisted before the user is
			// routed on.
			User.singleton.save();
			User.singleton.flush();
		}

		if (!user.is_done_onboarding.getValue()) {
			// Not done onboarding
			startActivity(new Intent(this, OnBoardingMainActivity.class));
			finish();
		} else {
			// Done onboarding
			if(fromNotification){
				// Reuses the incoming intent, so every extra that came with the notification
				// reaches PreNotificationActivity.
				Intent intent = getIntent();
				intent.setClass(this, PreNotificationActivity.class);
				startActivity(intent);
				finish();
			} else {
				// Update user's app data
				LtgApp.getInstance().updateUserAppData(new Runnable() {
					@Override
					public void run() {

						User.singleton.updateWithStripe(new Runnable() {
							@Override
							public void run() {
								startActivity(new Intent(LoaderActivity.this, DashboardActivity.class));
								overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
								finish();
							}
						});

					}
				});
			}
		}
	}

	private void showBrainAnimation() {
		final ImageView img = (ImageView) findViewById(R.id.loading_image);
		// Assumes the layout's loading image holds an AnimationDrawable; any other drawable makes
		// this cast throw ClassCastException.
		final AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
		frameAnimation.start();
	}
}

/*
 * Keeps app-wide user actions and preferences in one lazily created singleton: language choice, a
 * login check, sharing and rating the app, and a rotating set of prompt dialogs. Actions that
 * change the user record write to User.singleton, then save and flush it, award points and rebuild
 * the popup list so that finished actions drop out. Which popups exist is decided by initPopups,
 * how often one appears is throttled by a persisted counter in needToShowPopup, and showPopup
 * shows them in turn through an index they share.
 */
package com.EvmeVan.user;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.popups.PopupManager;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.ui.view.RateDialog;
import com.EvmeVan.ui.view.ShareDialog;
import com.EvmeVan.ui.view.TopSchoolsDialog;
import com.EvmeVan.util.ShareUtils;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {

	/**
	 * Read from resources once, when the class loads; needToShowPopup returns true on one call out
	 * of every POPUP_CYCLE calls.
	 */
	private final static int POPUP_CYCLE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_popup_cycle);
	
	
	private static UserInfo userInfo;
	
	private UserInfo() {		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static UserInfo getInstance() {		
		if(userInfo == null) {
			userInfo = new UserInfo();
		}
		
		return userInfo;
	}
	
	
	public User.Language getLanguage() {
		// The language is kept as an int on the user record; setLanguage writes the enum's
		// ordinal, and this maps the stored int back to the enum.
		return Util.getEnumValue(User.Language.class, User.singleton.get().language.getValue());
	}
	
	/**
	 * Also stamps the client creation date and device id before persisting, then applies the
	 * locale so the UI switches to the chosen language.
	 */
	public void setLanguage(User.Language language) {		
		User user = User.singleton.get();
		user.language.set(language.ordinal());
		user.client_creation_date.set(Util.getUtcDate());
		user.device_uuid.set(LtgApp.ANDROID_UID);
		
		User.singleton.save();
		User.singleton.flush();
		
		Util.setLocale(language);
	}
	
	public void setLanguage(Integer index) {
		setLanguage(Util.getEnumValue(User.Language.class, index.intValue()));
	}
	
	public boolean isUserLoggedIn() {		
		// Counts as logged in only when an API key is stored locally and the user record also has
		// an email; either one alone is not enough.
		return LocalStorage.getInstance().get("user_api_key") != null &&
				User.singleton.get().email.getValue() != null;
	}

    public void shareTheApp(Activity activity) {
        new ShareUtils.Builder(activity)
                .addMessage(LtgApp.getInstance().getString(R.string.share_message))
                .addSubject(LtgApp.getInstance().getString(R.string.share_subject))
                .addTitle(LtgApp.getInstance().getString(R.string.share_title))
                .build()
                .share();
    }

	/**
	 * Marks the user as having shared and awards sharing points, then rebuilds the popups so the
	 * share dialog is no longer offered.
	 */
	public void userSharedTheApp() {
		User user = User.singleton.get();
		user.is_share.set(true);
		user.client_creation_date.set(Util.getUtcDate());
		user.device_uuid.set(LtgApp.ANDROID_UID);
		
		User.singleton.save();
		User.singleton.flush();
		
		PointsSystem.getInstance().
			addPointsEvent(PointsEvent.PointsEvents.SHARING_EVENT, User.singleton.get().uuid.getValue());
        initPopups();

		new AnalyticsEvent("")
				.setProfileAttribute("Share", true);
		PopupManager.getInstance().setPopupActionDone(Action.ActionType.Share, true);
	}

    /**
     * The rated flag, points and popup rebuild all happen before the store opens, so they stand
     * even if the user leaves the store without rating.
     */
    public void rateTheApp(Activity activity) {
        User user = User.singleton.get();
        user.is_rate_us.set(true);
        user.client_creation_date.set(Util.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);

        User.singleton.save();
        User.singleton.flush();

        PointsSystem.getInstance().
                addPointsEvent(PointsEvent.PointsEvents.RATING_EVENT, User.singleton.get().uuid.getValue());
        initPopups();

        // Prefer the Play Store app, fall back to the web page
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + LtgApp.getInstance().getPackageName()));
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivityForResult(rateIntent, RATE_REQUEST);
        }
        catch (Exception e) {
            // Reached when starting the market: intent throws, for example when no app handles
            // that scheme; the same request then goes to the Play Store web page.
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + LtgApp.getInstance().getPackageName()));
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivityForResult(rateIntent, RATE_REQUEST);
        }

        new AnalyticsEvent("")
                .setProfileAttribute("Rate Us", true);
		PopupManager.getInstance().setPopupActionDone(Action.ActionType.Rate, true);
    }

    private int mCurrentlyDisplayedPopup;
    public boolean needToShowPopup() {
        if (mCurrentlyDisplayedPopup > getPopups().size() || getPopups().size() == 0)
            return false;

        // The counter persists across launches; starting from 0 it counts 1, 2, ... and wraps to 0
        // on the POPUP_CYCLE-th call, which is the only call that returns true. With a cycle of 3,
        // calls one and two return false and call three returns true.
        int storedPopupCount = LocalStorage.getInstance().getInteger("popup_counter", 0);
        if (storedPopupCount < POPUP_CYCLE) {
            storedPopupCount = (storedPopupCount + 1) % POPUP_CYCLE;
            LocalStorage.getInstance().set("popup_counter", storedPopupCount);

            if (storedPopupCount == 0) {
                return true;

            }
        }

        return false;
    }

    public void showPopup(FragmentManager fragmentManager) {
        if (mCurrentlyDisplayedPopup > getPopups().size() || getPopups().size() == 0) {
            return;
        }

        // Shows the popup at the shared index, then advances the index and wraps it to 0 after the
        // last entry, so repeated calls rotate through the list.
        getPopups().get(mCurrentlyDisplayedPopup).show(fragmentManager, "popup");

        mCurrentlyDisplayedPopup++;
        if (mCurrentlyDisplayedPopup >= getPopups().size())
            mCurrentlyDisplayedPopup = 0;
    }

    private List<DialogFragment> mPopups;
    /**
     * Builds the list on first use; later changes to the user or schools show up only after
     * initPopups runs again.
     */
    private List<DialogFragment> getPopups() {
        if (mPopups == null) {
            initPopups();
        }
        return mPopups;
    }

    /**
     * Entries are added in the order top schools, rate, share; each one only while its action is
     * still undone, and the top-schools one also needs its build flag.
     */
    public void initPopups() {
		mPopups = new ArrayList<DialogFragment>();
        boolean noSchoolsSelected = SchoolsManager.getInstance().getTopSchools().size() <= 0;
        if (noSchoolsSelected && LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_top_schools)) {
            mPopups.add(TopSchoolsDialog.newInstance());
        }
        Boolean ratedUs = User.singleton.get().is_rate_us.getValue();
        if (ratedUs == null || !ratedUs) {
            mPopups.add(RateDialog.newInstance());
        }
        Boolean shared = User.singleton.get().is_share.getValue();
        if (shared == null || !shared) {
            mPopups.add(ShareDialog.newInstance());
        }

        // The list can shrink once an action is done, so the index is pulled back to the last
        // entry, or to 0 when the list is empty, to keep showPopup within the list.
        if (mCurrentlyDisplayedPopup >= mPopups.size()) {
            mCurrentlyDisplayedPopup = Math.max(0, mPopups.size() - 1);
        }
    }

    public static final int SHARE_REQUEST = 151;
    public static final int RATE_REQUEST = 152;
}

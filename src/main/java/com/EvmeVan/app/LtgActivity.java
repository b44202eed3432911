/*
 * Base activity that the app's screens extend, tying each visible screen to process-wide
 * singletons and services. onStart and onStop keep a static count of started activities shared by
 * every subclass, so the app-level start and stop hooks run only when the first screen starts and
 * the last one stops. onResume registers with EventBus, marks itself as the app's current activity
 * and installs the Appboy in-app message listener; onPause undoes the registration and the current
 * marker. startAppBoyDelay shows a full-screen loader and arms a two-second timeout on a Handler,
 * and the wait ends either when an in-app message is about to display or when the timeout fires.
 * Billing results arrive through a sticky EventBus subscription and go out to a subclass only when
 * it implements BillingInterface.
 */
package com.EvmeVan.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.billing.BillingActivity;
import com.EvmeVan.ui.billing.BillingInterface;
import com.EvmeVan.ui.billing.BillingManager;
import com.EvmeVan.ui.view.ContactUsDialog;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.AndroidBug5497Workaround;
import com.EvmeVan.util.Deeplinking;
import com.EvmeVan.util.Util;
import com.appboy.Appboy;
import com.appboy.models.IInAppMessage;
import com.appboy.models.MessageButton;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.appboy.ui.inappmessage.InAppMessageCloser;
import com.appboy.ui.inappmessage.InAppMessageOperation;
import com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener;
import com.appsee.Appsee;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Also receives LtgDatabase download callbacks; onDataDownloaded is a no-op here for subclasses to
 * override.
 */
public class LtgActivity extends FragmentActivity implements LtgDatabase.DownloadCallbacks {

    /**
     * Assigned once and never reset in this class, so a given activity instance shows the update
     * dialog at most once.
     */
    private UpdateVersionDialog updateVersionDialog;

    /**
     * Passed to startAppBoyDelay; eventNotReceived runs only when the two-second timeout fires
     * before any in-app message reaches the display step.
     */
    public interface OnAppBoyEvent {
        void eventNotReceived();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        if(item.getItemId() == android.R.id.home) {
            // The toolbar home button just closes this screen; it does not start the parent
            // activity the way onBackPressed does.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Shorthand accessors; each returns the process-wide singleton, so every activity reads and
     * writes the same instance.
     */
    public LocalStorage getLocalStorage() {
        return LocalStorage.getInstance();
    }
    
    public UserInfo getUserInfo() {
        return UserInfo.getInstance();
    }

    public PointsSystem getPointsSystem() {
        return PointsSystem.getInstance();
    }

    public UserProgress getUserProgress() {
        return UserProgress.getInstance();
    }
    /**
     * Static so it counts started activities across all subclasses; null, not 0, marks that no
     * activity is started.
     */
    private static Integer sessionDepth = null;
    /**
     * Read only in onResume, so a subclass must call setInputActivity before its first resume for
     * the keyboard workaround to apply.
     */
    private boolean isInputActivity = false;
    /**
     * Created lazily by startAppBoyDelay and reused for later calls on the same activity.
     */
    private Dialog loaderDialog;
    /**
     * Gate read by beforeInAppMessageDisplayed; the timeout sets it false, so messages that arrive
     * late are deferred instead of popping up over the screen.
     */
    private boolean showAppBoyMessages = true;
    private OnAppBoyEvent appBoyCallback;
    private Handler appBoyDelayHandler;
    private BillingInterface billingInterface;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When the launcher icon is tapped while the task already has activities, this finishes
        // the new copy instead of stacking a second launch screen on top.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.e("Ready4", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        LtgApp.getInstance().setIsActivityCreated(true);

        // Only subclasses implementing BillingInterface get the purchase callbacks; for the rest
        // checkPremium does nothing and onBillingResponse skips the interface calls.
        if (this instanceof BillingInterface){
            billingInterface = (BillingInterface)this;
        }

        //Appsee is only started when enabled in resources
        if(getResources().getBoolean(R.bool.use_appsee)){
            Appsee.start(this.getString(R.string.com_appsee_apikey));
        }

        // Created in onCreate on the main thread, so its messages, and the dialog dismissal below,
        // run on the UI thread.
        appBoyDelayHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // What 0 is the timeout posted by startAppBoyDelay; reaching here means no
                    // message was displayed within two seconds.
                    case 0:
                        showAppBoyMessages = false;
                        if (appBoyCallback != null) {
                            appBoyCallback.eventNotReceived();
                        }
                        if (loaderDialog != null) {
                            // The isDestroyed check avoids dismissing a dialog whose window
                            // belongs to a destroyed activity.
                            if (loaderDialog.isShowing() && !isDestroyed()) {
                                loaderDialog.dismiss();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Setting to allow Child Activities to enable or disable appboy dialogs.
     * @return true so that the messages are by default displayed.
     */
    protected boolean showInAppMessage() {
        return true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The singletons' state is written into the activity bundle so it can be restored into
        // them when the activity is recreated.
        UserProgress.getInstance().saveToBundle(outState);
        PointsSystem.getInstance().saveToBundle(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        UserProgress.getInstance().restoreFromBundle(savedInstanceState);
        PointsSystem.getInstance().restoreFromBundle(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Registering on each resume means the sticky BillingResponse, if still posted, is
        // delivered again every time the screen comes back.
        EventBus.getDefault().register(this);

        // Fetches the Mixpanel instance for the app's token and joins any available experiment on
        // each resume.
        MixpanelAPI mMixpanel = MixpanelAPI.getInstance(this, LtgApp.getInstance().getMixPanelToekn());
        mMixpanel.getPeople().joinExperimentIfAvailable();
        // Set on every resume and cleared by clearReferences, so the app's current activity tracks
        // the foreground screen.
        LtgApp.getInstance().setCurrentActivity(this);

        //if this is an edit text activity use a more robust android keyboard workaround
        if (isInputActivity){
            AndroidBug5497Workaround.assistActivity(this);
        }

        //noinspection ConstantConditions
        if(showInAppMessage()){
            showAppBoyMessages();
        }
    }

    /**
     * Re-checks showInAppMessage, so a subclass that overrides it to return false gets no listener
     * and no refresh request.
     */
    private void showAppBoyMessages() {
        if(showInAppMessage()){
            IInAppMessageManagerListener appboyInAppMessageManagerListener = new IInAppMessageManagerListener() {

                // Return true if you've handled this message, otherwise leave false and the default
                // handling will occur.
                @Override
                public boolean onInAppMessageReceived(IInAppMessage inAppMessage) {
                    // Returning false leaves the received message to Appboy's default handling.
                    return false;
                }

                @Override
                public InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage) {
                    // Gate open means a wait is still running or no wait was started: cancel the
                    // pending timeout, drop the loader and show the message. After a timeout the
                    // message is held with DISPLAY_LATER.
                    if(showAppBoyMessages){
                        appBoyDelayHandler.removeCallbacksAndMessages(null);
                        if (loaderDialog != null) {
                            if (loaderDialog.isShowing() && !isDestroyed()) {
                                loaderDialog.dismiss();
                            }
                        }
                        return InAppMessageOperation.DISPLAY_NOW;
                    }
                    return InAppMessageOperation.DISPLAY_LATER;
                }

                @Override
                public void onInAppMessageDismissed(IInAppMessage inAppMessage) {
                }

                @Override
                public boolean onInAppMessageClicked(IInAppMessage inAppMessage,
                                                     InAppMessageCloser inAppMessageCloser) {
                    if (inAppMessage.getUri() != null) {
                        String deepLink = inAppMessage.getUri().toString();
                        // Only URIs containing the app's deeplink string are routed through
                        // Deeplinking; any other URI returns false and keeps Appboy's default
                        // click behaviour.
                        if (deepLink.contains(getString(R.string.deeplink))) {
                            startActivity(Deeplinking.getIntent(LtgActivity.this, inAppMessage.getUri().toString()));
                            inAppMessageCloser.close(false);
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean onInAppMessageButtonClicked(MessageButton button,
                                                           InAppMessageCloser inAppMessageCloser) {
                    if (button.getUri() != null) {
                        String deepLink = button.getUri().toString();
                        // Same routing as a message click, applied to the tapped button's own URI.
                        if (deepLink.contains(getString(R.string.deeplink))) {
                            startActivity(Deeplinking.getIntent(LtgActivity.this, button.getUri().toString()));
                            inAppMessageCloser.close(false);
                            return true;
                        }
                    }

                    return false;
                }

            };

            // This replaces the single listener on the shared manager at each resume, so the
            // callbacks act on whichever activity resumed most recently.
            AppboyInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(appboyInAppMessageManagerListener);

            // Refresh first so newly fetched messages are available, then ask the manager to
            // display one.
            Appboy.getInstance(LtgApp.getInstance()).requestInAppMessageRefresh();
            AppboyInAppMessageManager.getInstance().requestDisplayInAppMessage();
        }
    }

    /**
     * Example: calls at 0 ms and 1500 ms arm one timeout at 2000 ms, because a pending message is
     * not re-armed, and that timeout notifies the second callback since appBoyCallback is
     * overwritten. A null callback still arms the timeout but shows no loader.
     */
    public void startAppBoyDelay(OnAppBoyEvent callback) {
        if(loaderDialog == null){
            loaderDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            loaderDialog.setContentView(R.layout.progress_dialog);
        }
        if(callback != null){
            loaderDialog.show();
        }
        // Makes sure this activity is subscribed to in-app message events before the refresh and
        // display request below.
        AppboyInAppMessageManager.getInstance().ensureSubscribedToInAppMessageEvents(this);
        Appboy.getInstance(LtgApp.getInstance()).requestInAppMessageRefresh();
        AppboyInAppMessageManager.getInstance().requestDisplayInAppMessage();
        showAppBoyMessages = true;
        appBoyCallback = callback;
        if(!appBoyDelayHandler.hasMessages(0)){
            appBoyDelayHandler.sendEmptyMessageDelayed(0, 2000);
        }
    }

    /**
     * Does nothing unless a purchase is required and the activity implements BillingInterface;
     * otherwise one of three branches applies.
     */
    protected void checkPremium(){
        if(BillingManager.getInstance().isPurchaseRequired() && billingInterface != null) {
            // A purchase flow was started but never made the user premium, so the billing screen
            // opens again.
            if (LocalStorage.getInstance().getBoolean("purchase_flow_started", false) && !BillingManager.getInstance().isPremium()) {
                startActivity(new Intent(this, BillingActivity.class));
            }else{
                String accessToken = BillingManager.getInstance().getAccessToken();
                if(!TextUtils.isEmpty(accessToken)){
                    // A stored token is verified only while online; offline, nothing happens until
                    // a later call.
                    if(Util.isNetworkAvailable(this)){
                        BillingManager.getInstance().verifyPurchase(accessToken, BillingManager.ProductId.MOBILE_PACKAGE.toString());
                    }
                } else if(BillingManager.getInstance().isPremium()) {
                    // Premium with no stored token gets a synthetic error response, which
                    // onBillingResponse turns into the invalid-token dialog because the error is
                    // set and the user is premium.
                    Throwable e = new Throwable("Invalid");
                    onBillingResponse(new BillingManager.BillingResponse(null, e));
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register in onResume; EventBus must not keep this activity registered
        // while it is in the background.
        clearReferences();
        EventBus.getDefault().unregister(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsEvent.flush();
        clearReferences();
        if (appBoyDelayHandler != null) {
            appBoyDelayHandler.removeCallbacksAndMessages(null);
        }
        if (loaderDialog != null && loaderDialog.isShowing()) {
            loaderDialog.dismiss();
        }
    }
    /**
     * Clears the marker only if it still points at this activity, since the next screen resumes
     * before this one stops or is destroyed and has already set itself.
     */
    private void clearReferences(){
        LtgActivity currActivity = LtgApp.getInstance().getCurrentActivity();
        if (currActivity != null && currActivity.equals(this)){
            LtgApp.getInstance().setCurrentActivity(null);
        }
    }

    @Override 
    protected void onStart() {
        super.onStart();
        // Example: A starts (depth 1, app onStart), B starts (2), A stops (1), B stops (0, app
        // onStop). A moving to B never drops the depth to 0, because the old screen stops only
        // after the new one has started.
        if(sessionDepth == null) {
            sessionDepth = 1;
            LtgApp.getInstance().onStart();
        } else {
            sessionDepth++;
        }

        // Checked on every start, so a pending version status is shown on whichever screen starts
        // next.
        showUpdateVersionDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sessionDepth--;
        if(sessionDepth == 0) {
            sessionDepth = null;
            LtgApp.getInstance().onStop();
        }
    }

    /**
     * Sets whether this activity applies the keyboard resize workaround when resumed.
     * @param isInputActivity true if the activity contains text input
     */
    protected void setInputActivity(boolean isInputActivity){
        this.isInputActivity = isInputActivity;
    }

    /**
     * Reads a stored JSON version status, picks the title and body for the user's language and
     * shows UpdateVersionDialog when the version is unsupported or the displayed flag is not set.
     */
    public void showUpdateVersionDialog(){
        String versionObject = LocalStorage.getInstance().get("version_status_object");
        if(!TextUtils.isEmpty(versionObject)) {
            // Removed before parsing, so the entry is used once and a malformed one is discarded
            // rather than retried.
            LocalStorage.getInstance().remove("version_status_object");
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(versionObject);
            } catch (Exception e) {
                return;
            }

            try {
                String titleKey = null;
                // Any language other than English or Simplified Chinese falls through to the
                // traditional Chinese keys.
                User.Language language = UserInfo.getInstance().getLanguage();
                if (language == User.Language.ENGLISH) {
                    titleKey = "title_en";
                } else if (language == User.Language.SIMPLIFIED_CHINESE) {
                    titleKey = "title_zh_cn";
                } else {
                    titleKey = "title_zh_tw";
                }

                String bodyKey = null;
                if (language == User.Language.ENGLISH) {
                    bodyKey = "body_en";
                } else if (language == User.Language.SIMPLIFIED_CHINESE) {
                    bodyKey = "body_zh_cn";
                } else {
                    bodyKey = "body_zh_tw";
                }

                String title = null;
                // A missing or JSON-null text leaves title or body as null, and that null is
                // passed to the dialog.
                if (jsonObject.has(titleKey) && !jsonObject.isNull(titleKey)) {
                    title = jsonObject.getString(titleKey);
                }

                String body = null;
                if (jsonObject.has(bodyKey) && !jsonObject.isNull(bodyKey)) {
                    body = jsonObject.getString(bodyKey);
                }

                // getBoolean throws when the key is missing; the catch below swallows it, so no
                // dialog is shown.
                boolean isSupported = jsonObject.getBoolean("is_supported");
                // An unsupported version always shows the dialog. A supported one shows it only
                // while the stored displayed flag is not true.
                if((!isSupported || !LocalStorage.getInstance().getBoolean("version_status_displayed3633")) && updateVersionDialog == null){
                    updateVersionDialog = UpdateVersionDialog.newInstance(title, body, isSupported);
                    if(!updateVersionDialog.isVisible()) {
                        updateVersionDialog.show(getFragmentManager(), "update version");
                    }
                }
            } catch (Exception e){
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back pops fragments first, and the activity closes only once its fragment back stack is
        // empty.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0){
            getSupportFragmentManager().popBackStack();
        } else{
            // Only screens not started for a result go to their parent, with REORDER_TO_FRONT so
            // an existing parent instance is brought forward rather than recreated.
            if(getCallingActivity() == null){
                // Up navigation
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent != null) {
                    upIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(upIntent);
                }
            }
            // Runs whether or not a parent intent was found.
            finish();
        }
    }

    @Override
    public void onDataDownloaded(boolean updated) {
        //to be overriden by children
    }

    /**
     * This is a sticky subscription, so the last posted BillingResponse is delivered again every
     * time onResume registers, until the billing screen has handled it (BillingActivity removes
     * it). An error while the user is still premium opens the invalid-token
     * dialog. A token with no error for a user not yet premium reports a purchase.
     */
    @Subscribe(sticky = true)
    public void onBillingResponse(final BillingManager.BillingResponse response){
        // Both conditions are needed: an error for a user who is not premium shows nothing here.
        if(response.error != null && BillingManager.getInstance().isPremium()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.billing_invalid_token_title)
                    .setMessage(getString(R.string.billing_invalid_token))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.contact_us_cta, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HashMap<String,String> extraDetails = new HashMap<>();
                            // The token is null when the response was synthesized by checkPremium.
                            extraDetails.put("Access Token", response.accessToken);
                            extraDetails.put("Product ID", BillingManager.ProductId.MOBILE_PACKAGE.toString());

                            ContactUsDialog.ContactUsDetails contactUsDetails = new ContactUsDialog.ContactUsDetails(getResources().getString(R.string.contact_us_cta),
                                    R.drawable.ic_flag,
                                    getResources().getString(R.string.contact_us_cta),
                                    getResources().getString(R.string.contact_us_cta),
                                    getString(R.string.contact_email_back_body, ((User) User.singleton.get()).first_name.getValue()), extraDetails);
                            ContactUsDialog contactUsDialog = ContactUsDialog.newInstance(contactUsDetails);
                            contactUsDialog.show(getSupportFragmentManager(), "contact us");
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (billingInterface != null){
                                billingInterface.purchaseNotValid();
                            }

                        }
                    })
                    .show();
        }else if (response.error == null && response.accessToken != null && !BillingManager.getInstance().isPremium() && billingInterface != null){
            billingInterface.userHasPurchased();
        }
    }
}

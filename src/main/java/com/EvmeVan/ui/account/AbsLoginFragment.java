/*
 * Abstract base for the login and signup screens. A subclass supplies the URL, the JSON
 * parameters, a type label and the result callbacks. authorise() checks the network and server
 * status, posts the request, and refreshes the stored User. It then branches on the response's
 * is_new flag into signup or login handling. Signup may first read the user's phone number from
 * the device profile or SIM, or show PhoneAuthFragment, before goToNextPageAndFinish opens
 * LoaderActivity and finishes the host. Form fields feed a debounced ValidationHandler that calls
 * the subclass's validateForm hook. onViewCreated must run before authorise(), because it creates
 * the progress dialog and the handler.
 */
package com.EvmeVan.ui.account;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.AsyncHttpHelper;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.ui.schools.recommendationtool.PhoneNumberManager;
import com.EvmeVan.util.Util;
import com.appsee.Appsee;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public abstract class AbsLoginFragment extends Fragment {

    /**
     * One request code is shared by the contacts and phone-state permission requests, so
     * onRequestPermissionsResult handles an answer to either request the same way.
     */
    private static final int PERMISSION_REQUEST_CODE = 23;
    protected Button mSubmitButton;
    protected boolean isSignup;
    protected ProgressDialog mProgressDialog;
    protected View mBackButton;

    /**
     * Set after a phone read attempt and after a denied permission. This lets goToNextPage(true)
     * move past the phone step instead of asking again.
     */
    private boolean askedForPhone;
    /**
     * Remote boolean that defaults to false. While it is false, signup skips the device phone
     * lookup entirely.
     */
    private Tweak<Boolean> stealPhoneTweak = MixpanelAPI.booleanTweak("steal_phone_bool", false);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Not every layout has a back button. When it exists, it pops the fragment back stack, or
        // finishes the activity if the stack is empty.
        mBackButton = view.findViewById(R.id.back_button);
        if(mBackButton != null){
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    } else {
                        getActivity().finish();
                    }
                }
            });
        }

        // Created here rather than in a constructor because ProgressDialog needs the attached
        // activity as its context.
        setProgressDialog();

        // Built during view creation on the main thread, so its delayed validation messages run on
        // that thread's looper.
        mValidationHandler = new ValidationHandler(this);
    }

    public void setButtonText(String title) {
    }


    public void setIsSignup(boolean isSignup) {
        this.isSignup = isSignup;
    }

    /**
     * JSON body that authorise() posts to getUrl().
     */
    protected abstract JSONObject getParams();

    protected abstract String getUrl();

    /**
     * Label for analytics. For example, a type of "email" is sent as "email signup" or "email
     * login".
     */
    protected abstract String getType();

    /**
     * Receives either the no-network string or the error string from the HTTP failure callback.
     */
    protected abstract void onAuthFailed(String message);

    /**
     * Called with the raw success response before User.singleton.forceUpdate. authorise() does not
     * use the returned User.
     */
    protected abstract User onAuthorised(String response);

    /**
     * Casts the host to UserAccountActivity, so this only works inside that activity. The isAdded
     * check avoids a null activity after detach.
     */
    protected void toggleProgress(boolean show) {
        if (isAdded()) {
            View progressLayout = ((UserAccountActivity) getActivity()).progressLayout;
            if (show) progressLayout.setVisibility(View.VISIBLE);
            else progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Signup order: first the optional device phone lookup, then PhoneAuthFragment when the stored
     * phone_auth_tweak is 1 and the phone is unverified. Both the success and failure callbacks of
     * PhoneAuthFragment continue to the loader, so that dialog never stops signup. Login goes
     * straight to the loader.
     */
    protected void goToNextPage(boolean isSignup) {
        if (isAdded()) {
            if (isSignup) {
                // ask the user for his phone
                if(!askedForPhone && stealPhoneTweak.get()) {
                    // askUserForPhone either re-enters goToNextPage(true) itself or waits for the
                    // permission result to do so.
                    askUserForPhone();
                }else {
                    User user = User.singleton.get();
                    if (LocalStorage.getInstance().getInteger("phone_auth_tweak") == 1 &&
                            !user.is_phone_verified.getValue()) {
                        PhoneAuthFragment.newInstance(new PhoneAuthFragment.GetPhoneCallback() {
                            @Override
                            public void onSuccess(String result) {
                                toggleProgress(true);
                                goToNextPageAndFinish(true);
                            }

                            @Override
                            public void onFailure() {
                                toggleProgress(true);
                                goToNextPageAndFinish(true);
                            }
                        }).show(getFragmentManager(), "get_phone");
                    }else {
                        goToNextPageAndFinish(true);
                    }
                }
            } else {
                goToNextPageAndFinish(false);
            }
        }
    }
    
    /**
     * The boolean extra tells LoaderActivity whether it follows a signup or a login. Finishing the
     * current activity takes the account screens off the back stack.
     */
    private void goToNextPageAndFinish(boolean isSignup){
        Intent nextPage = new Intent(getActivity(), LoaderActivity.class);
        if (isSignup)
            nextPage.putExtra("is_signup", true);
        else
            nextPage.putExtra("is_login", true);
        startActivity(nextPage);

        getActivity().finish();
    }

    /**
     * Tries the contacts profile first, then the SIM line number, and each source needs its own
     * runtime permission. A missing permission triggers a request and returns, and a grant
     * restarts this method from the top. For example, if contacts is granted but the profile has
     * no phone row, READ_PHONE_STATE is requested, and after the grant the profile is queried
     * again before the SIM is read.
     */
    private void askUserForPhone() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CODE);
        } else {
            String number = null;
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Data.IS_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Data.IS_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                    ContactsContract.Data.MIMETYPE
            };

            // Reads the device owner's profile data rows, filtered to the phone MIME type and
            // sorted so rows flagged primary come first.
            Cursor c = getActivity().getContentResolver().query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                    projection,
                    ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                    ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");

            if (c != null) {
                // Only the first row in sort order is read, which is the primary number when one
                // is marked. Index 4 is the second Phone.NUMBER entry in the projection.
                if (c.moveToFirst()) {
                    number = c.getString(4);
                }
                c.close();
            }

            // A null or empty profile result falls back to the SIM line number.
            if (TextUtils.isEmpty(number)) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
                    return;
                }
                TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // getLine1Number may return null or empty. In that case no number is stored, but
                // the flow still continues.
                number = tMgr.getLine1Number();
                if(!TextUtils.isEmpty(number)){
                    new AnalyticsEvent("Permit Phone").setProfileAttribute("Status", "SuccessSim");
                }
            }else {
                new AnalyticsEvent("Permit Phone").setProfileAttribute("Status", "SuccessContact");
            }
            if (!TextUtils.isEmpty(number)) {
                User user = User.singleton.get();
                // Dial code handling. For example, with dial code "972" and number "972501234567",
                // "501234567" is stored with area code "972". A number without that prefix is
                // stored unchanged, but the area code is still set. A null dial code leaves the
                // area code untouched.
                String dialCode = PhoneNumberManager.getDialCodeFromUSerCountryCode();
                if (dialCode != null) {
                    // strip only the leading dial code
                    if (number.startsWith(dialCode)) {
                        number = number.substring(dialCode.length());
                    }
                    user.phone_area_code.set(dialCode);
                }
                user.phone_number.set(number);
                user.client_creation_date.set(Util.getUtcDate());
                user.device_uuid.set(LtgApp.ANDROID_UID);
                // The edited user is saved and flushed before moving on to the next page.
                User.singleton.save(user);
                User.singleton.flush();
            }
            // Set before re-entering goToNextPage, so the check at its top fails and the recursion
            // ends.
            askedForPhone = true;
            goToNextPage(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                boolean isGranted = true;
                // Any negative grant result, such as PERMISSION_DENIED (-1), counts as a denial.
                for (int permission : grantResults) {
                    if (permission < 0) {
                        isGranted = false;
                        break;
                    }
                }
                // The choice is logged either way. Allow leads to another read attempt; Deny marks
                // the phone step done and continues signup.
                new AnalyticsEvent("Permit Phone").set("Status", isGranted? "Allow" : "Deny", false).send();
                if(isGranted) {
                    askUserForPhone();
                }else {
                    askedForPhone = true;
                    goToNextPage(true);
                }
            }
            break;
        }
    }

    /**
     * Reports the signup to several analytics libraries. It also sets profile attributes for the
     * signup date and turns both daily-notification settings "On". The user's email becomes the
     * Appsee user id.
     */
    protected void sendSignupAnalytics(User user, String type) {
        Answers.getInstance().logSignUp(new SignUpEvent().putMethod(type));
        AnalyticsEvent.identify(user, true);
        new AnalyticsEvent("Signup Success")
                .set("Signup Type", type + " signup", false)
                .setProfileAttribute("Signup Type", type + " signup")
                .send();
        new AnalyticsEvent("Signup Date")
                .setProfileAttribute(new Date());
        new AnalyticsEvent("Notifications")
                .setProfileAttribute("Daily Notification", "On");
        new AnalyticsEvent("Notifications")
                .setProfileAttribute("Daily Notification QOD", "On");
        AppsFlyerLib.sendTrackingWithEvent(LtgApp.getInstance(), "Registration", "Done");
        Appsee.setUserId(user.email.getValue());
    }

    /**
     * A null user skips all login analytics.
     */
    protected void sendLoginAnalytics(User user, String type) {
        if (user != null) {
            AnalyticsEvent.identify(user, false);
            Answers.getInstance().logLogin(new LoginEvent().putMethod(type));
            new AnalyticsEvent("Login Success")
                    .set("Login Type", type + " login", false)
                    .setProfileAttribute("Login Type", type + " login")
                    .send();
            Appsee.setUserId(user.email.getValue());
        }
    }


    /**
     * A null or empty error falls back to the default error string.
     */
    public void onLoginFailed(String error, boolean isSignup) {
        showFailedDialog(TextUtils.isEmpty(error) ? getErrorMessage() : error, isSignup);
    }

    protected String getFailedDialogTitle(boolean isSignup) {
        return !isSignup ? getResources().getString(R.string.login_failed_title) :
                getResources().getString(R.string.signup_failed_title);
    }

    /**
     * The title depends on isSignup. After showing the failure dialog, this also closes the
     * loading dialog so it does not linger behind it.
     */
    protected void showFailedDialog(String message, boolean isSignup) {
        String title = getFailedDialogTitle(isSignup);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message == null ? getErrorMessage() : message);
        builder.setTitle(title);
        builder.setPositiveButton(getString(R.string.choice_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected String getErrorMessage() {
        return getString(R.string.default_error);
    }

    /**
     * Returns false whenever the response is not JSON or lacks a boolean is_new, so such a success
     * response is handled as a login.
     */
    protected boolean isSignup(String result) {
        boolean isSignup = false;
        try {
            JSONObject json = new JSONObject(result);
            isSignup = json.getBoolean("is_new");
        } catch (Exception e) {
            Log.e("ExamPrep", "can't check if it's " + this.getClass().getName() + " new user: " + e.getMessage());
        }
        return isSignup;
    }

    public void setProgressDialog() {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(getString(R.string.loading));
        mProgressDialog.setMessage(getString(R.string.loading));
    }

    /**
     * Steps run in order: network check, server status check, then the POST. On success,
     * onAuthorised runs, then forceUpdate, and the refreshed user is read only inside
     * forceUpdate's callback. The loading dialog stays up until onPause, a failure dialog or
     * maintenance dismisses it.
     */
    public void authorise() {
        if (!Util.isNetworkAvailable(getActivity())) {
            onAuthFailed(getString(R.string.social_network_failed_text));
        } else {
            if (!mProgressDialog.isShowing()) mProgressDialog.show();
            LtgApp.getInstance().checkServerStatus(new LtgApp.OnServerMaintenanceListener() {
                @Override
                public void onServerConnected() {
                    AsyncHttpHelper.getInstance().authorise(getUrl(), getParams(), new AsyncHttpHelper.HttpPostCallback() {

                        @Override
                        public void onSuccess(final String response) {
                            onAuthorised(response);
                            User.singleton.forceUpdate(new Runnable() {
                                @Override
                                public void run() {
                                    User user = User.singleton.get();
                                    Crashlytics.getInstance().core.setUserEmail(user.email.getValue());

                                    // Signup branch: attach the referral school, flush UserTest,
                                    // send analytics, add new-user points, then create all
                                    // notifications. The loader opens only after
                                    // createAllNotifications calls back.
                                    if (isSignup(response)) {
                                        attachUserToUniversity();
                                        UserTest.table.flush();
                                        sendSignupAnalytics(user, getType());
                                        PointsSystem.getInstance().addPointsEvent(PointsEvent.PointsEvents.NEW_USER_EVENT, user.uuid.getValue());
                                        UserNotification.table.createAllNotifications(new Runnable() {
                                            @Override
                                            public void run() {
                                                goToNextPage(true);
                                            }
                                        });

                                    } else {
                                        sendLoginAnalytics(user, getType());
                                        goToNextPage(false);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(String error) {
                            onAuthFailed(error);
                        }

                    });
                }

                @Override
                public void onServerMaintenance() {
                    super.onServerMaintenance();
                    // Maintenance only closes the loading dialog; onAuthFailed is not called on
                    // this path.
                    mProgressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Acts only when the app holds a school referral id. Underscores in the id become spaces to
     * match a School name, so "Some_School" looks up "Some School". Only the first match is used,
     * and no match does nothing.
     */
    protected void attachUserToUniversity() {

        String universityId = LtgApp.getInstance().getSchoolRefferalId();
        if (!TextUtils.isEmpty(universityId)) {
            List<School> schools = School.table.getBy(School.properties.name, universityId.replaceAll("_", " "));
            if (schools.size() > 0) {
                School s = schools.get(0);
                SchoolsManager.getInstance().addTopSchool(s);
                User u = User.singleton.get();

                StringBuilder sb = new StringBuilder();
				// Names and the referral id go through htmlText, so they are HTML-escaped in the
				// email body.
				sb.append("<h4><b>Name:</b> " + htmlText(u.first_name.getValue()) + " " + htmlText(u.last_name.getValue()));
				sb.append("<br><b>Email:</b> " + htmlText(User.singleton.get().email.getValue()));
				sb.append("<br><b>Platform:</b> " + Util.getEnumValue(User.PLATFORM.class, User.singleton.get().platform_last_logged_in.getValue()).name());
				sb.append("<br><b>Test:</b> " + getResources().getString(R.string.test_name));
                sb.append("<br><b>University:</b> " + htmlText(universityId));

                // The timestamp uses the US locale with pattern month/day/year and 24-hour time,
                // in the EST zone, followed by the literal " EST".
                SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm", java.util.Locale.US);
                sdf1.setTimeZone(TimeZone.getTimeZone("EST"));
                sb.append("<br><b>Date:</b> " + sdf1.format(new Date()) + " EST");


                Email email = new Email();
                // The sender address is built from the first and last name. It is lowercased with
                // the English locale so the result does not depend on the device locale.
                String fromEmail = u.first_name.getValue() + "." + u.last_name.getValue() + "@mail.example";
                fromEmail = fromEmail.toLowerCase(java.util.Locale.ENGLISH);
                String toEmail = "info@mail.example";

                String subject = getResources().getString(R.string.university_install_email, s.name.getValue());

                email.from_email.set(fromEmail);
                email.to_email.set(toEmail);
                email.subject.set(subject);
                email.html.set(sb.toString());
                // The message is stored as an Email row and flushed through Email.table; this code
                // does not send it directly.
                Email.table.add(email);
                Email.table.flush();

                new AnalyticsEvent("University link").set("University Name", universityId).send();
                new AnalyticsEvent("Add School to List").set("Promoted Link", universityId).send();

            }
        }
    }

    /**
     * String.valueOf turns null into the text "null" before escaping, so a missing name appears as
     * that word.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Each field gets its own watcher plus the shared focus listener. Typing recomputes the submit
     * button's enabled state and queues debounced validation, while losing focus validates at
     * once.
     */
    protected void setTextWatchers(EditText... editTexts) {
        for (EditText et : editTexts) {
            et.addTextChangedListener(new CustomTextWatcher(et));
            et.setOnFocusChangeListener(onFocusChangeListener);

        }
    }

    /**
     * mSubmitButton must be assigned by the subclass before any watched field changes, since it is
     * dereferenced here.
     */
    protected void afterTextChanged() {
        if(isAdded()) {
            fillInValues();
            mSubmitButton.setEnabled(checkFormValidation());
        }
    }

    /**
     * These default hooks do nothing, and checkFormValidation returns true, so the submit button
     * stays enabled unless a subclass overrides them.
     */
    protected void fillInValues() {
        if (!isAdded()) return;
    }

    protected void validateForm(View v) {
        if (!isAdded()) return;
    }

    protected boolean checkFormValidation() {
        if (!isAdded()) return true;
        return true;
    }

    /**
     * Clears the field's error on every edit, so a stale message disappears while the user types.
     */
    protected void hideValidator(View v) {
        if (isAdded() && v instanceof EditText) {
            ((EditText) v).setError(null);
        }
    }

    protected void hideAllValidators() {

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Drops any pending delayed validation (what 1) so it does not fire across a pause and
        // resume.
        if (mValidationHandler != null)
            mValidationHandler.removeMessages(ValidationHandler.MESSAGE_WAIT + 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }

        if (mValidationHandler != null)
            mValidationHandler.removeMessages(ValidationHandler.MESSAGE_WAIT + 1);
    }


    private ValidationHandler mValidationHandler;

    /**
     * Two-step debounce. A MESSAGE_WAIT message cancels any pending what-1 message and schedules a
     * new one 1200 ms later, and only that delayed message validates. For example, keystrokes at
     * 0, 500 and 900 ms produce one validateForm call at 2100 ms.
     */
    protected static class ValidationHandler extends Handler {

        public final static int MESSAGE_WAIT = 0;

        /**
         * Holds the fragment directly. The isAdded and getView checks in handleMessage stop
         * validation on a fragment that is detached or has no view.
         */
        private AbsLoginFragment loginFragment;

        public ValidationHandler(AbsLoginFragment loginFragment) {
            this.loginFragment = loginFragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MESSAGE_WAIT) {
                // debounce: restart the delayed validation on each change
                removeMessages(MESSAGE_WAIT + 1);
                // A new Message is built because the looper recycles msg after handleMessage
                // returns, so msg cannot be sent again.
                Message message = new Message();
                message.obj = msg.obj;
                message.what = MESSAGE_WAIT + 1;
                sendMessageDelayed(message, 1200);
            } else {
                if (loginFragment.isAdded() && loginFragment.getView() != null) {
                    View v = (View) msg.obj;
                    loginFragment.validateForm(v);
                }
            }
        }
    }

    /**
     * Validates a field immediately when it loses focus, without waiting for the debounce.
     */
    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (isAdded()) {
                if (!hasFocus && v != null) {
                    validateForm(v);
                }
            }
        }
    };

    class CustomTextWatcher implements TextWatcher {

        private EditText editText;

        public CustomTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            AbsLoginFragment.this.afterTextChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Only the focused field queues validation, so text set on an unfocused field does not
            // trigger it. The field's error is cleared either way.
            if (mValidationHandler != null) {
                if (editText.isFocused()) {
                    Message message = new Message();
                    message.what = ValidationHandler.MESSAGE_WAIT;
                    message.obj = editText;
                    mValidationHandler.sendMessage(message);
                }
            }
            hideValidator(editText);
        }
    }

    public enum LoginProviders {
        EMAIL, FACEBOOK, GOOGLE_PLUS, WEIBOO, WE_CHAT
    }


}

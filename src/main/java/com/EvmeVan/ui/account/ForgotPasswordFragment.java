/*
 * Requests a password reset for an email address, then moves on to ChangePasswordFragment.
 * newInstance passes a default email, which onViewCreated fills in and validates on first
 * creation. The submit button calls the inherited authorise, while getParams and getUrl describe
 * the request to the forgot-password endpoint. The goToNextPage override shows a notice, and 2200
 * ms later the Runnable built in the constructor swaps ChangePasswordFragment into
 * center_container. onAuthorised stores the email and the returned names, and onAuthFailed maps
 * the server status to a message.
 */
package com.EvmeVan.ui.account;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;

import org.json.JSONObject;

public class ForgotPasswordFragment extends AbsLoginFragment  {

    public static final String EMAIL_ARGUMENT = "email";

    private final static String EMAIL_VALIDATOR
            = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

    private EditText mEmailEditText;
    private TextView mMessageTextView;

    /**
     * Created in the constructor, so it binds to the Looper of the thread that constructs the
     * fragment.
     */
    private Handler mSendingHandler;

    private Runnable SendRequest;

    private String mEmailValue;

    public static ForgotPasswordFragment newInstance (String defaultEmail) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putString(EMAIL_ARGUMENT, defaultEmail);
        fragment.setArguments(args);
        return fragment;
    }

    public ForgotPasswordFragment () {
        mSendingHandler = new Handler();
        SendRequest = new Runnable() {
            @Override
            public void run() {
                // The delay can outlast the fragment: isAdded keeps getFragmentManager from being
                // used after detachment. commitAllowingStateLoss avoids the IllegalStateException
                // that a plain commit throws once state is saved. addToBackStack lets back return
                // to this screen.
                if (isAdded())
                    getFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                                    android.R.anim.fade_in, android.R.anim.fade_out)
                            .replace(R.id.center_container, new ChangePasswordFragment())
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_forget_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmailEditText = (EditText) view.findViewById(R.id.email_address);

        mSubmitButton = (Button) view.findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorise();
            }
        });

        setTextWatchers(mEmailEditText);
        // Fills in the email only on first creation, since a recreated EditText restores its own
        // text. fillInValues must come before validateForm, which reads mEmailValue.
        if (savedInstanceState == null) {
            String defaultEmail = getArguments().getString(EMAIL_ARGUMENT);
            if (!TextUtils.isEmpty(defaultEmail)) {
                mEmailEditText.setText(defaultEmail);
                fillInValues();
                validateForm(mEmailEditText);
            }
        }

        mMessageTextView = (TextView) view.findViewById(R.id.message);

        // The title is set only when the activity has an action bar.
        if (getActivity().getActionBar() != null)
            getActivity().getActionBar().setTitle(R.string.forgot_password_title);
    }

    @Override
    protected void fillInValues () {
        super.fillInValues();
        mEmailValue = mEmailEditText.getText().toString().trim();
    }

    @Override
    protected void validateForm (View view) {
        super.validateForm(view);
        if (mEmailValue.matches(EMAIL_VALIDATOR))
            hideValidator(view);
        else
            mEmailEditText.setError(getString(R.string.email_not_recognized));
    }

    @Override
    protected boolean checkFormValidation () {
        return  (mEmailValue.matches(EMAIL_VALIDATOR));
    }

    @Override
    protected String getFailedDialogTitle (boolean isSignUp) {
        // Ignores isSignUp, so every failure dialog here uses the forgot-password title.
        return getResources().getString(R.string.forgot_password_failed_title);
    }


    /**
     * Left empty, so no login analytics are sent for a reset request.
     */
    @Override
    protected void sendLoginAnalytics (User user, String loginType) {

    }

    @Override
    protected void goToNextPage (boolean isSignup) {
        // Ignores isSignup. Shows the reset notice, then posts SendRequest with a 2200 ms delay to
        // open ChangePasswordFragment.
        mMessageTextView.setVisibility(View.VISIBLE);
        mMessageTextView.setText(getString(R.string.forgot_password_text));
        mMessageTextView.setBackgroundColor(Color.parseColor("#d6dadc"));
        mMessageTextView.setTextColor(Color.parseColor("#78797a"));
        mSendingHandler.postDelayed(SendRequest, 2200);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard while getView still returns the view, before super tears it down.
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onDestroyView();
    }

    @Override
    protected JSONObject getParams() {
        JSONObject userObject = new JSONObject();
        try {
            userObject.put("email", mEmailEditText.getText().toString().trim());
            userObject.put("device_udid", LtgApp.ANDROID_UID);
        } catch (Exception e) {
            Log.e("Ready4","can't create the user object: " + e.getMessage());
        }
        return userObject;
    }

    @Override
    protected String getUrl() {
        StringBuilder urlBuilder = new StringBuilder(LtgApp.getInstance().
                getServerUrl());
        // Appended with no separator, as in FacebookButtonFragment's getUrl.
        urlBuilder.append("utilities/forgot-password/");
        return urlBuilder.toString();
    }

    @Override
    protected String getType() {
        return "Email";
    }

    /**
     * Stores only the email from the field and the names from the response. optString gives an
     * empty string for a missing key, so absent names are saved as empty. A body that is not JSON
     * lands in the catch, which reports the failure and returns null.
     */
    @Override
    protected User onAuthorised (String body) {
        User user = null;
        try {
            user = User.singleton.get();
            JSONObject json = new JSONObject(body);
            user.email.set(mEmailEditText.getText().toString().trim());
            String firstName = json.optString("first_name");
            String lastname = json.optString("last_name");
            if (firstName == null)
                firstName = " ";
            if (lastname == null)
                lastname = " ";
            user.first_name.set(firstName);
            user.last_name.set(lastname);
            User.singleton.save();
        } catch (Exception e) {
            Log.e("Ready4", "can't read data from server after reset password: " + e.getMessage());
            onLoginFailed(null,isSignup(body));
            user = null;
        }
        return user;
    }

    @Override
    protected void onAuthFailed (String body) {
        try {
            JSONObject json = new JSONObject(body);
            // Example: {"status": "notValidEmail"} shows Invalid email, and any other status shows
            // the default error. A missing status key or a non-JSON body reaches the catch, which
            // shows the same default error.
            if (json.getString("status").equals("accountNotFoundOrNotActive"))
                onLoginFailed(getString(R.string.account_not_exist), isSignup(body));
            else if (json.getString("status").equals("notValidEmail"))
                onLoginFailed("Invalid email", isSignup(body));
            else
                onLoginFailed(getString(R.string.default_error), isSignup(body));
        } catch (Exception e) {
            Log.e("Ready4","can't get the email error message: " + e.getMessage());
            onLoginFailed(getString(R.string.default_error), isSignup(body));
        }

    }
}

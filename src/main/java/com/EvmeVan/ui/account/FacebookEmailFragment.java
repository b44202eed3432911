/*
 * Collects an email address to complete a Facebook login, then sends it with the Facebook token to
 * the inherited socialauthentication endpoint. newInstance stores the Facebook id and token as
 * arguments. onViewCreated reads them back, preferring saved state, and onSaveInstanceState writes
 * them under the same keys. The parent's button flow is replaced: initProviderButton only wires
 * the submit button to authorise. The result hooks either update the User singleton or show the
 * server's email error.
 */
package com.EvmeVan.ui.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookEmailFragment extends FacebookButtonFragment {

    private final static String EMAIL_VALIDATOR
            = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

    public static final String EXTRA_FACEBOOK_ID = "extra_facebook_id";
    public static final String  EXTRA_FACEBOOK_ACCESS_TOKEN = "extra_facebook_access_token";


    private EditText mEmailEditText;

    private String mUserID;
    /**
     * Separate from the parent's private mAccessToekn, which stays null here; getParams sends this
     * one.
     */
    private String mAccessToken;

    private String mEmailValue;

    public static FacebookEmailFragment newInstance (String userID,
                                                     String accessToekn) {
        FacebookEmailFragment fragment = new FacebookEmailFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_FACEBOOK_ACCESS_TOKEN,accessToekn);
        args.putString(EXTRA_FACEBOOK_ID,userID);
        fragment.setArguments(args);
        return  fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_facebook_email, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_FACEBOOK_ID, mUserID);
        outState.putString(EXTRA_FACEBOOK_ACCESS_TOKEN, mAccessToken);
    }

    /**
     * The parent onViewCreated is not called, so its Facebook button lookup and click wiring are
     * skipped.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Saved state takes precedence, so a recreated fragment uses what onSaveInstanceState
        // wrote.
        if (savedInstanceState != null) {
            mUserID = savedInstanceState.getString(EXTRA_FACEBOOK_ID);
            mAccessToken = savedInstanceState.getString(EXTRA_FACEBOOK_ACCESS_TOKEN);
        }
        else {
            mUserID = getArguments().getString(EXTRA_FACEBOOK_ID);
            mAccessToken = getArguments().getString(EXTRA_FACEBOOK_ACCESS_TOKEN);
        }

        mSubmitButton = (Button) view.findViewById(R.id.submit_button);
        mEmailEditText = (EditText) view.findViewById(R.id.email_address);

        // The back button is optional in the layout; when present, it pops this fragment off the
        // back stack.
        mBackButton = view.findViewById(R.id.back_button);
        if (mBackButton != null)
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

        setTextWatchers(mEmailEditText);
        setProgressDialog();

        initProviderButton();
    }

    /**
     * Overrides the parent, so no Facebook callback or ProfileTracker is created; mProfileTracker
     * stays null, which the inherited onDestroyView allows.
     */
    @Override
    public void initProviderButton () {
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorise();
            }
        });
    }

    @Override
    protected void fillInValues () {
        super.fillInValues();
        // Must run before checkFormValidation, which would otherwise call matches on a null
        // mEmailValue.
        mEmailValue = mEmailEditText.getText().toString().trim();
    }

    @Override
    protected boolean checkFormValidation () {
        return mEmailValue.matches(EMAIL_VALIDATOR);
    }

    @Override
    protected void validateForm (View view) {
       super.validateForm(view);
        if (checkFormValidation())
            hideValidator(view);
        else
            mEmailEditText.setError(getString(R.string.valid_email_error));
    }

    @Override
    protected JSONObject getParams() {
        JSONObject userObject = new JSONObject();
        try {
            userObject.put("backend", "facebook");
            userObject.put("device_uuid", LtgApp.ANDROID_UID);
            userObject.put("access_token", mAccessToken);
            // Sends the trimmed field text, matching the value used for validation.
            userObject.put("email", mEmailEditText.getText().toString().trim());
        } catch (Exception e) {
            // Errors are only logged, and the object is returned as built so far.
            Log.e("Ready4", "can't create the user object: " + e.getMessage());
        }
        return userObject;
    }

  /**
   * Unlike the parent, this takes the email from the field rather than the response, and always
   * fills the creation fields. A missing user, uuid or api_key key lands in the catch, and null is
   * returned.
   */
  @Override
    protected User onAuthorised(String body) {
        User user = null;
        try {
            JSONObject json = new JSONObject(body);
            user = User.singleton.get();
            user.resource_uri.set(json.getString("user"));
            user.email.set(mEmailEditText.getText().toString().trim());
            user.creation_date.set(Util.getUtcDate());
            user.client_creation_date.set(user.creation_date.getValue());
            user.device_uuid.set(LtgApp.ANDROID_UID);
            user.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
            user.uuid.set(json.getString("uuid"));

            User.singleton.save();

            LocalStorage.getInstance().set("user_api_key", json.getString("api_key"));

        } catch (Exception e) {
            Log.e("Ready4", "failed to login with facebook: " + e.getMessage());
            onLoginFailed(null,isSignup(body));
            user = null;
        }

        return user;
    }

    @Override
    protected void onAuthFailed(String body) {

        try {
            JSONObject json = new JSONObject(body);
            JSONArray jsonArray = json.getJSONArray("email");
            String errorMessage = jsonArray.getString(0);
            onLoginFailed(errorMessage, isSignup(body));
        } catch (Exception e) {
            Log.e("Ready4","can't get the email error message: " + e.getMessage());
            onLoginFailed(getString(R.string.default_error), isSignup(body));
        }
    }
}

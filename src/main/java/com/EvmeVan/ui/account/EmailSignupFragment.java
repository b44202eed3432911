/*
 * Shows an email signup form with first name, last name, email and password fields, and posts the
 * entered values to the server's "user/" endpoint. Each field is checked as it changes through the
 * base fragment's hooks: fillInValues caches trimmed text, validateForm sets an error on one
 * field, and checkFormValidation checks all four. On success, the response is copied into the
 * stored User singleton and the API key is saved in LocalStorage. On failure, the server's email
 * error is mapped to a local message. A link swaps this screen for the login fragment.
 */
package com.EvmeVan.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailSignupFragment extends AbsLoginFragment {

    private static final String EMAIL_VALIDATOR = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +"[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
    private static final String PASSWORD_VALIDATE = "^(?s).{5,}";
    /**
     * Read from application resources when the class is first loaded, so LtgApp.getInstance() must
     * already be usable by then.
     */
    private static final int NAME_MIN_LENGTH = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_name_min_length);
    /**
     * Allows Unicode letters, whitespace, apostrophes and hyphens, from NAME_MIN_LENGTH to 30
     * characters. With a minimum of 2, "Anne-Marie" passes and "J" fails.
     */
    private static final String NAME_VALIDATOR = "^[\\p{L}\\s'-]{" + NAME_MIN_LENGTH + ",30}";
    private String mFirstNameValue;
    private String mLastNameValue;
    private String mPasswordValue;
    private String mEmailValue;
    private EditText mPasswordEditText;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mEmailEditText;
    private CheckBox mPasswordIndicator;
    private Button btnAutoGenerateAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_signup_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmailEditText = (EditText) view.findViewById(R.id.email_address);
        mPasswordEditText = (EditText) view.findViewById(R.id.password);
        mFirstNameEditText = (EditText) view.findViewById(R.id.first_name);
        mLastNameEditText = (EditText) view.findViewById(R.id.last_name);
        mSubmitButton = (Button) view.findViewById(R.id.submit_button);
        btnAutoGenerateAccount = (Button) view.findViewById(R.id.btn_autoFillUserDetails);
        // The auto-fill button starts hidden, so its listener only runs if something makes it
        // visible again.
        btnAutoGenerateAccount.setVisibility(View.GONE);
        mPasswordIndicator = (CheckBox) view.findViewById(R.id.password_eye);
        setTextWatchers(mEmailEditText, mPasswordEditText, mFirstNameEditText, mLastNameEditText);

        view.findViewById(R.id.go_to_login_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes this fragment and puts LoginFragment in the center container. The back
                // stack entry lets Back return to signup.
                getFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_open, R.anim.no_animation, R.anim.fragment_close, R.anim.no_animation)
                        .remove(EmailSignupFragment.this)
                        .replace(R.id.center_container, new LoginFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        mPasswordIndicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Same toggle as the password field's eye: when checked, TYPE_CLASS_TEXT is
                    // dropped from the input type. The cursor move is posted so it runs after the
                    // change is applied.
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                mPasswordEditText.post(new Runnable() {
                    @Override
                    public void run() {
                            mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                    }
                });
            }
        });


        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                authorise();
            }
        });

        // Fills all four fields with fixed values. The email gets a seconds timestamp so that each
        // tap produces a different address.
        btnAutoGenerateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirstNameEditText.setText("Ltg");
                mLastNameEditText.setText("Debug User");
                mPasswordEditText.setText("DEBUG_PASSWORD_PLACEHOLDER");
                mEmailEditText.setText("debuguser+" + String.valueOf(System.currentTimeMillis() / 1000) + "@mail.example");
            }
        });

    }

    protected void afterTextChanged() {
        super.afterTextChanged();

        // The eye is shown only when the cached, trimmed password is non-empty.
        if (!TextUtils.isEmpty(mPasswordValue)) {
            mPasswordIndicator.setVisibility(View.VISIBLE);
        } else {
            mPasswordIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * TextUtils.isEmpty also covers null, so the regex never runs on null.
     */
    private boolean validateName(String name) {
        return !TextUtils.isEmpty(name) && name.matches(NAME_VALIDATOR);
    }

    private boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && email.matches(EMAIL_VALIDATOR);
    }

    private boolean validatePassword(String password) {
        return !TextUtils.isEmpty(password) && password.matches(PASSWORD_VALIDATE);
    }

    protected void fillInValues() {
        super.fillInValues();
        mFirstNameValue = mFirstNameEditText.getText().toString().trim();
        mLastNameValue = mLastNameEditText.getText().toString().trim();
        // Checks use trimmed values. getParams sends the email trimmed and the other fields as typed.
        mPasswordValue = mPasswordEditText.getText().toString().trim();
        mEmailValue = mEmailEditText.getText().toString().trim();
    }

    /**
     * Checks fields in order: first name, last name, email, password. It returns false at the
     * first failure.
     */
    @Override
    protected boolean checkFormValidation() {
        if (!validateName(mFirstNameValue)) {
            return false;
        }

        if (!validateName(mLastNameValue)) {
            return false;
        }

        if (!validateEmail(mEmailValue)) {
            return false;
        }
        if (!validatePassword(mPasswordValue)) {
            return false;
        }
        return true;
    }


    /**
     * Resets the eye padding for any field that passes, not only the password field.
     */
    protected void hideValidator(View v) {
        super.hideValidator(v);
        mPasswordIndicator.setPadding(Util.convertToPixels(15), 0, Util.convertToPixels(10), 0);
    }

    protected void validateForm(View v) {
        // getString and getResources need an attached fragment, so nothing runs once the fragment
        // is detached.
        if (isAdded()) {
            if (v.equals(mFirstNameEditText)) {
                // The length checks come before the regex so each case gets its own message. A
                // 31-letter name reports the 30 maximum, while "J0hn" passes both length checks
                // and reports the name-character error.
                if (TextUtils.isEmpty(mFirstNameValue) || mFirstNameValue.length() < NAME_MIN_LENGTH) {
                    mFirstNameEditText.setError(getString(R.string.minimum_error_message, NAME_MIN_LENGTH));
                } else if (mFirstNameValue.length() > 30) {
                    mFirstNameEditText.setError(getString(R.string.maximum_error_message, 30));
                } else if (!validateName(mFirstNameValue)) {
                    mFirstNameEditText.setError(getString(R.string.name_error_message));
                } else {
                    hideValidator(v);
                }
            }
            if (v.equals(mLastNameEditText)) {
                if (TextUtils.isEmpty(mLastNameValue) || mLastNameValue.length() < NAME_MIN_LENGTH) {
                    mLastNameEditText.setError(getString(R.string.minimum_error_message, NAME_MIN_LENGTH));
                } else if (mLastNameValue.length() > 30) {
                    mLastNameEditText.setError(getString(R.string.maximum_error_message, 30));
                } else if (!validateName(mLastNameValue)) {
                    mLastNameEditText.setError(getString(R.string.name_error_message));
                } else {
                    hideValidator(v);
                }
            }
            if (v.equals(mEmailEditText)) {
                if (!validateEmail(mEmailValue)) {
                    mEmailEditText.setError(getString(R.string.valid_email_error));
                } else {
                    hideValidator(v);
                }
            }
            if (v.equals(mPasswordEditText)) {
                if (!validatePassword(mPasswordValue)) {
                    // On error, the eye's right padding widens from 10 to 35 converted units. This
                    // matches ChangePasswordFragment.
                    mPasswordIndicator.setPadding(Util.convertToPixels(15), 0, Util.convertToPixels(35), 0);
                    mPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text_error));
                    mPasswordEditText.setError(getString(R.string.minimum_error_message, 5));
                } else {
                    hideValidator(v);
                    mPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text));
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Hides the soft keyboard using the window token of the view, before super tears the view
        // down.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onDestroyView();
    }

    @Override
    protected JSONObject getParams() {
        JSONObject userObject = new JSONObject();
        try {
            // Only the email is trimmed here. The password and names go exactly as typed, even
            // though validation used trimmed copies.
            userObject.put("email", mEmailEditText.getText().toString().trim());
            userObject.put("password", mPasswordEditText.getText().toString());
            userObject.put("device_uuid", LtgApp.ANDROID_UID);
            userObject.put("first_name", mFirstNameEditText.getText().toString());
            userObject.put("last_name", mLastNameEditText.getText().toString());
        } catch (Exception e) {
            Log.e("Ready4", "can't create the user object: " + e.getMessage());
        }
        return userObject;
    }

    @Override
    protected String getUrl() {
        return LtgApp.getInstance().getServerUrl() + "user/";
    }

    @Override
    protected String getType() {
        return "Email";
    }

    /**
     * Every result counts as a signup, and that value is passed to onLoginFailed.
     */
    @Override
    protected boolean isSignup(String result) {
        return true;
    }

    @Override
    protected User onAuthorised(String result) {
        User unsavedUser = null;
            try {
                JSONObject data = new JSONObject(result);
                // The singleton is filled in place: names, generated nickname, platform ordinal,
                // URI, email, dates, device id and uuid.
                unsavedUser = User.singleton.get();
                String firstName = data.getString("first_name");
                String lastName = data.getString("last_name");

                unsavedUser.first_name.set(firstName);
                unsavedUser.last_name.set(lastName);
                // The nickname is generated after both names are set on the user it is given.
                unsavedUser.nickname.set(Util.generateUserNickName(unsavedUser));
                unsavedUser.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
                unsavedUser.resource_uri.set(data.getString("resource_uri"));
                unsavedUser.email.set(data.getString("email"));
                unsavedUser.creation_date.set(Util.getUtcDate());
                // The client creation date copies the UTC creation date, so both hold the same
                // value.
                unsavedUser.client_creation_date.set(unsavedUser.creation_date.getValue());
                unsavedUser.device_uuid.set(LtgApp.ANDROID_UID);
                unsavedUser.uuid.set(data.getString("uuid"));
                // The user is saved before the API key is read. If "api_key" is missing, the saved
                // user stays but the call is still reported as failed.
                User.singleton.save();
                LocalStorage.getInstance().set("user_api_key", data.getString("api_key"));

            } catch (Exception e) {
                Log.e("Ready4", "can't read data from server after signup: " + e.getMessage());
                // Any missing response field ends in onLoginFailed with a null message, and null
                // is returned in place of a user.
                onLoginFailed(null, isSignup(result));
                unsavedUser = null;
            }
        return unsavedUser;
    }

    @Override
    protected void onAuthFailed(String result) {
        if (isAdded()) {
            try {
                JSONObject errorMessage = new JSONObject(result);
                // Expects a body shaped like {"user": {"email": [message, ...]}}. Only the first
                // email message is used.
                errorMessage = (JSONObject) errorMessage.get("user");

                String error = ((JSONArray) errorMessage.get("email")).getString(0);
                // The "already exist" check is case-sensitive, while the "invalid" check
                // lower-cases first. Any other server text is shown unchanged.
                if (error.contains("already exist")) {
                    error = getString(R.string.email_already_exist);
                } else if (error.toLowerCase().contains("invalid")) {
                    error = getString(R.string.valid_email_error);
                }
                onLoginFailed(error, isSignup(result));
            } catch (Exception e) {
                Log.e("Ready4", "can't get the email error message: " + e.getMessage());
                // Any other body shape, or a body that is not JSON, shows the default error.
                onLoginFailed(getString(R.string.default_error), isSignup(result));
            }
        }
    }
}

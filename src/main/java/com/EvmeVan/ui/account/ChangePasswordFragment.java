/*
 * Runs a two-step password change: the old password is first sent to the login endpoint, then the
 * new password is sent to the reset-password endpoint. The isAfterLogin flag picks the step, and
 * getParams, getUrl, onAuthorised and onAuthFailed all read it. When goToNextPage is reached with
 * the flag still false, it sets the flag and calls authorise again, so the same submit flow now
 * runs the second request. Input handling follows the base fragment's hooks: fillInValues caches
 * trimmed text, validateForm marks a field, and afterTextChanged toggles the show-password
 * checkboxes.
 */
package com.EvmeVan.ui.account;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;

import org.json.JSONObject;

public class ChangePasswordFragment extends AbsLoginFragment {
    /**
     * Whole-string match of at least five characters; (?s) lets line breaks count, so "abcd" fails
     * and "abcde" passes.
     */
    private static final String PASSWORD_VALIDATE = "^(?s).{5,}";
    private EditText mOldPasswordEditText;
    private EditText mNewPasswordEditText;
    private String mTempPassword;
    private String mNewPassword;
    private CheckBox mOldPasswordEye;
    private CheckBox mNewPasswordEye;
    /**
     * False while the login request is pending. It becomes true once the password reset request is
     * sent.
     */
    private boolean isAfterLogin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mOldPasswordEditText = (EditText) view.findViewById(R.id.password);
        mNewPasswordEditText = (EditText) view.findViewById(R.id.new_password);
        mOldPasswordEye = (CheckBox) view.findViewById(R.id.password_eye);
        mNewPasswordEye = (CheckBox) view.findViewById(R.id.new_password_eye);
        setTextWatchers(mOldPasswordEditText, mNewPasswordEditText);
        setOnCheckListener(mOldPasswordEye, mNewPasswordEye);
        mSubmitButton = (Button) view.findViewById(R.id.submit_button);
        // The submit button is assigned to the inherited mSubmitButton field, so the base class
        // can refer to it.
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                authorise();
            }
        });
        getActivity().getActionBar().setTitle(R.string.change_password);
    }

    /**
     * Every checkbox shares one listener, which finds its field by view id.
     */
    private void setOnCheckListener(CheckBox... checkBoxes) {
        for (CheckBox checkBox : checkBoxes) {
            checkBox.setOnCheckedChangeListener(onCheckedChanged);
        }

    }

    /**
     * Maps each eye checkbox to its field by id; any other id is ignored.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            EditText editText = null;
            if (buttonView.getId() == R.id.password_eye) {
                editText = mOldPasswordEditText;
            } else if (buttonView.getId() == R.id.new_password_eye) {
                editText = mNewPasswordEditText;
            }
            if (editText != null) {
                // When checked, the input type is the password variation without TYPE_CLASS_TEXT.
                // When unchecked, both flags are set.
                if (isChecked) {
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                final EditText finalEditText = editText;
                // Moving the cursor to the end is posted so it runs after the input type change
                // has been applied to the field.
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        finalEditText.setSelection(finalEditText.getText().toString().length());
                    }
                });
            }
        }
    };


    /**
     * Reads the values cached by fillInValues, so each eye checkbox is shown only while its
     * field's last cached value is non-empty.
     */
    @Override
    protected void afterTextChanged() {
        super.afterTextChanged();

        if (!TextUtils.isEmpty(mTempPassword)) {
            mOldPasswordEye.setVisibility(View.VISIBLE);
        } else {
            mOldPasswordEye.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mNewPassword)) {
            mNewPasswordEye.setVisibility(View.VISIBLE);
        } else {
            mNewPasswordEye.setVisibility(View.GONE);
        }

    }

    @Override
    protected void fillInValues() {
        super.fillInValues();
        // Trimmed copies are used only for validation. getParams reads the fields untrimmed.
        mTempPassword = mOldPasswordEditText.getText().toString().trim();
        mNewPassword = mNewPasswordEditText.getText().toString().trim();
    }

    @Override
    protected void validateForm(View v) {
        super.validateForm(v);

        // On error, the eye's right padding grows to 35 converted units; hideValidator sets it
        // back to 10.
        if (v.equals(mOldPasswordEditText)) {
            if (!TextUtils.isEmpty(mTempPassword) && mTempPassword.matches(PASSWORD_VALIDATE)) {
                mOldPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text));
                hideValidator(v);
            } else {
                mOldPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text_error));
                // The 5 in this error message matches the minimum length in PASSWORD_VALIDATE.
                mOldPasswordEditText.setError(getString(R.string.minimum_error_message, 5));
                mOldPasswordEye.setPadding(Util.convertToPixels(15), 0, Util.convertToPixels(35), 0);
            }
        }
        if (v.equals(mNewPasswordEditText)) {
            if (!TextUtils.isEmpty(mNewPassword) && mNewPassword.matches(PASSWORD_VALIDATE)) {
                mNewPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text));
                hideValidator(v);
            } else {
                mNewPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text_error));
                mNewPasswordEditText.setError(getString(R.string.minimum_error_message, 5));
                mNewPasswordEye.setPadding(Util.convertToPixels(15), 0, Util.convertToPixels(35), 0);
            }
        }
    }

    @Override
    protected boolean checkFormValidation() {
        // Both cached passwords must match the five-character rule before the form counts as
        // valid.
        if (!mTempPassword.matches(PASSWORD_VALIDATE)) {
            return false;
        }
        if (!mNewPassword.matches(PASSWORD_VALIDATE)) {
            return false;
        }
        return true;
    }

    @Override
    protected void hideValidator(View v) {
        super.hideValidator(v);
        if (v.equals(mOldPasswordEditText)) {
            mOldPasswordEye.setPadding(Util.convertToPixels(15), 0, Util.convertToPixels(10), 0);
        }
        if (v.equals(mNewPasswordEditText)) {
            mNewPasswordEye.setPadding(Util.convertToPixels(15), 0, Util.convertToPixels(10), 0);
        }
    }

    /**
     * Step one (the login) sets the flag and authorises again for the reset. Step two hands off to
     * the base class.
     */
    protected void goToNextPage(boolean isSignup) {
        if (isAfterLogin) {
            super.goToNextPage(isSignup);
        } else {
            isAfterLogin = true;
            authorise();
        }
    }

    /**
     * Empty override, so this screen sends no login analytics.
     */
    protected void sendLoginAnalytics(User user, String device_type) {
    }

    @Override
    protected JSONObject getParams() {
        // The email comes from the stored user singleton, not from a field on this screen.
        String userEmail = ((User) User.singleton.get()).email.getValue();
        JSONObject userObject = new JSONObject();
        try {
            // The reset step sends only the new password. The login step sends email, old password
            // and device id.
            if(isAfterLogin){
                userObject.put("password", mNewPasswordEditText.getText().toString());
            }else {
                userObject.put("email", userEmail);
                userObject.put("password", mOldPasswordEditText.getText().toString());
                userObject.put("device_uuid", LtgApp.ANDROID_UID);
            }
        } catch (Exception e) {
            Log.e("Ready4", "can't create the user object: " + e.getMessage());
        }
        return userObject;
    }

    @Override
    protected String getUrl() {
        // Example: with isAfterLogin false this yields the server URL plus "utilities/login/";
        // after the flag flips, the same server URL plus "utilities/reset-password/".
        return isAfterLogin ? LtgApp.getInstance().getServerUrl() + "utilities/reset-password/" : LtgApp.getInstance().getServerUrl() + "utilities/login/";
    }

    @Override
    protected String getType() {
        return "Email";
    }

    @Override
    protected User onAuthorised(String result) {
        User unsavedUser =null;
        // Only the login response is parsed. It stores the API key locally and the user's resource
        // URI, then saves the singleton.
        if(!isAfterLogin) {
            try {
                JSONObject data = new JSONObject(result);
                LocalStorage.getInstance().set("user_api_key", data.getString("api_key"));

                unsavedUser = User.singleton.get();
                unsavedUser.resource_uri.set(data.getString("user"));
                User.singleton.save();
            } catch (Exception e) {
                Log.e("Ready4", "can't read data from server after login or change password: " + e.getMessage());
                // The empty string cannot be parsed as JSON, so onAuthFailed falls through to the
                // default error message.
                onAuthFailed("");
                unsavedUser = null;
            }
        } else{
            // The reset response body is not read; the existing user is returned as is.
            unsavedUser = User.singleton.get();
        }
        return unsavedUser;
    }

    @Override
    protected void onAuthFailed(String result) {
        try {
            JSONObject errorMessage = new JSONObject(result);

            // The old-password message is shown only during the login step and only for the
            // "signInIncorrectEmailOrPassword" status. Every other case, including JSON without a
            // status, gets the default error.
            if (isAfterLogin || !errorMessage.getString("status").equals("signInIncorrectEmailOrPassword")) {
                onLoginFailed(getString(R.string.default_error), isSignup);
            } else {
                onLoginFailed(getString(R.string.valid_old_password), isSignup);
            }
        } catch (Exception e) {
            Log.e("Ready4", "can't get the email error message: " + e.getMessage());
            onLoginFailed(getString(R.string.default_error), isSignup);
        }
    }

}

/*
 * Drives an email and password login form. fillInValues reads the fields, validateForm marks the
 * field passed in, and checkFormValidation requires both values to pass. The submit button calls
 * the inherited authorise(), which this class feeds through getParams and getUrl and answers
 * through onAuthorised and onAuthFailed. The form also hosts child fragments: it switches each
 * AbsLoginFragment to login mode, forwards activity results to every child and removes them when
 * its view goes away. isSignup always returns false, so every reply is handled as a login.
 */
package com.EvmeVan.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;

import org.json.JSONObject;

public class LoginFragment extends AbsLoginFragment
{
	/** Password validation string**/
	private static final String PASSWORD_VALIDATE = "^(?s).{5,}";
	/** Email validation string**/
	private static final String EMAIL_VALIDATOR = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
	/** Email EditText **/
	private EditText mEmailEditText;
	/** Password EditText **/
	private EditText mPasswordEditText;
	/** Forgot Password Button **/
	private Button mForgotPassword;
	/** Password visibility toggle **/
	private CheckBox mPasswordIndicator;
	/** Email string value **/
	private String mEmailValue;
	/** Password string value **/
	private String mPasswordValue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.activity_login_email, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mEmailEditText = (EditText) view.findViewById(R.id.email_address);
		mPasswordEditText = (EditText) view.findViewById(R.id.password);
		mSubmitButton = (Button) view.findViewById(R.id.submit_button);
		mForgotPassword = (Button) view.findViewById(R.id.forgot_password);
		mPasswordIndicator = (CheckBox) view.findViewById(R.id.password_eye);
		setTextWatchers(mEmailEditText, mPasswordEditText);
		mForgotPassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new AnalyticsEvent("Login Buttons")
						.set("Button Type", "Forgot Password", false).send();
				// Replaces this form in center_container and adds the change to the back stack, so
				// Back returns here; fades play both ways.
				getFragmentManager().beginTransaction()
						.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
								 android.R.anim.fade_in, android.R.anim.fade_out)
						.replace(R.id.center_container, ForgotPasswordFragment.newInstance(mEmailValue)).addToBackStack(null).commit();
			}
		});

		mPasswordIndicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checked drops TYPE_CLASS_TEXT, leaving a variation with no class, which shows
				// the text plainly; unchecked brings back the masked text password type.
				if (isChecked)
				{
					mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				else
				{
					mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// Posted so the cursor moves to the end after the type change has taken effect,
				// since that change can reset the selection.
				mPasswordEditText.post(new Runnable() {
					@Override
					public void run() {
						mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
					}
				});
			}
		});
		// Child fragments show login labels, not signup ones.
		setFragmentsToLoginState();
		mSubmitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				new AnalyticsEvent("Login Buttons").set("Button Type", "Email", false).send();
				authorise();
			}
		});

		getActivity().getActionBar().setTitle(R.string.login);
	}

	/**
	 * Validates a potential email
	 *
	 * @param email the email to validate
	 * @return false if email doesn't match pattern
	 */
	private boolean validateEmail(String email)
	{
		// Null or empty fails before the pattern is tried.
		return !TextUtils.isEmpty(email) && email.matches(EMAIL_VALIDATOR);
	}

	private boolean validatePassword(String password)
	{
		return !TextUtils.isEmpty(password) && password.matches(PASSWORD_VALIDATE);
	}

	@Override
	protected void fillInValues()
	{
		// Both values are trimmed for validation. getParams sends the trimmed email but the password as typed.
		mEmailValue = mEmailEditText.getText().toString().trim();
		mPasswordValue = mPasswordEditText.getText().toString().trim();
	}

	@Override
	protected void validateForm(View v)
	{
		// Only the field passed in is checked; an error shows on that field, and a valid entry
		// clears its marks.
		if (v.equals(mEmailEditText))
		{
			if (validateEmail(mEmailValue))
			{
				hideValidator(v);
			}
			else
			{
				mEmailEditText.setError(getString(R.string.valid_email_error));
			}
		}
		if (v.equals(mPasswordEditText))
		{
			if (validatePassword(mPasswordValue))
			{
				mPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text));
				hideValidator(v);
			} else {
				mPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text_error));
				// The message gets 5, the minimum in PASSWORD_VALIDATE. The eye's right padding
				// grows from 10 to 35 units, converted to pixels, while the error shows;
				// hideValidator sets it back to 10.
				mPasswordEditText.setError(getString(R.string.minimum_error_message, 5));
				mPasswordIndicator.setPadding(Util.convertToPixels(15), 0, Util.convertToPixels(35), 0);
			}
		}
	}

	@Override
	protected void hideValidator(View v)
	{
		super.hideValidator(v);
		mPasswordIndicator.setPadding(Util.convertToPixels(15), 0, Util.convertToPixels(10), 0);
		((EditText) v).setError(null);
	}

	@Override
	protected void afterTextChanged()
	{
		super.afterTextChanged();
		// The eye toggle is visible only while the password holds text.
		if (!TextUtils.isEmpty(mPasswordValue))
		{
			mPasswordIndicator.setVisibility(View.VISIBLE);
		}
		else
		{
			mPasswordIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean checkFormValidation()
	{
		// Both must pass; the email is checked first.
		if (!validateEmail(mEmailValue))
		{
			return false;
		}
		return validatePassword(mPasswordValue);
	}

	private void setFragmentsToLoginState()
	{
		for (Fragment fragment : getChildFragmentManager().getFragments())
		{
			if (fragment instanceof AbsLoginFragment)
			{
				AbsLoginFragment loginFragment = ((AbsLoginFragment) fragment);
				loginFragment.setIsSignup(false);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to each child, so children that started activities receive their
		// results.
		for (Fragment fragment : getChildFragmentManager().getFragments())
		{
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroyView()
	{
		// The keyboard is hidden while the view still has a window token.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		super.onDestroyView();
		// Children are removed after the view is gone; commitAllowingStateLoss lets this commit
		// even after state has been saved.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		for(Fragment fragment : getChildFragmentManager().getFragments())
		{
			ft.remove(fragment);
		}
		ft.commitAllowingStateLoss();
	}

	@Override
	protected JSONObject getParams()
	{
		JSONObject userObject = new JSONObject();
		try
		{
			userObject.put("email", mEmailEditText.getText().toString().trim());
			userObject.put("password", mPasswordEditText.getText().toString());
			userObject.put("device_uuid", LtgApp.ANDROID_UID);
		} catch (Exception e) {
			// A failure is only logged; the returned object may lack the later keys.
			Log.e("Ready4", "can't create the user object: " + e.getMessage());
		}
		return userObject;
	}

	@Override
	protected String getUrl()
	{
		return LtgApp.getInstance().getServerUrl() + "utilities/login/";
	}

	@Override
	protected User onAuthorised(String message)
	{
		User user;
		try {
			// Only the resource URI and API key come from the reply. The email is taken from the
			// field, trimmed.
			JSONObject data = new JSONObject(message);
			user = User.singleton.get();
			user.resource_uri.set(data.getString("user"));
			user.email.set(mEmailEditText.getText().toString().trim());
			User.singleton.save();
			LocalStorage.getInstance().set("user_api_key", data.getString("api_key"));
		} catch (Exception e) {
			Log.e("Ready4", "can't read data from server after login: " + e.getMessage());
			onLoginFailed(null, isSignup(message));
			user = null;
		}
		return user;
	}

	@Override
	protected void onAuthFailed(String message)
	{
		try {
			// An error reply is JSON with a status. The exact status
			// signInIncorrectEmailOrPassword gives the login error, a status holding InvalidEmail
			// gives the email error, and any other status or text that does not parse gives the
			// default error.
			JSONObject errorMessage = new JSONObject(message);
			if(errorMessage.getString("status").equals("signInIncorrectEmailOrPassword"))
			{
				onLoginFailed(getString(R.string.error_login), isSignup(message));
			}
			else if(errorMessage.getString("status").contains("InvalidEmail"))
			{
				onLoginFailed(getString(R.string.valid_email_error), isSignup(message));
			}
			else
			{
				onLoginFailed(getString(R.string.default_error), isSignup(message));
			}
		} catch (Exception e) {
			Log.e("Ready4", "can't get the email error message: " + e.getMessage());
			onLoginFailed(getString(R.string.default_error), isSignup(message));
		}
	}

	@Override
	protected String getType() {
		// Returned as it stands, mixed case, unlike the lower-cased provider name in
		// GoogleButtonFragment.
		return "Email";
	}

	@Override
	protected boolean isSignup(@SuppressWarnings("UnusedParameters") String result)
	{
		return false;
	}
}

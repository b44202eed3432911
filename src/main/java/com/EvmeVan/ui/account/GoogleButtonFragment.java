/*
 * Runs a social sign-in through Google Play services. A click checks the network, logs an
 * analytics event, secures the GET_ACCOUNTS permission and connects the API client. The connection
 * callbacks then read the profile and, once the user has asked, fetch an OAuth token on a
 * background task before calling the inherited authorise(). This class supplies the JSON body and
 * URL through getParams and getUrl and handles replies in onAuthorised and onAuthFailed. The
 * callbacks share mSignInClicked and mIntentInProgress, so a connection made on resume does not
 * log in by itself and only one resolution screen is open at a time.
 */
package com.EvmeVan.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("JavaDoc")
public class GoogleButtonFragment extends AbsLoginFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	// Request code to use when launching the resolution activity
	private static final int RC_SIGN_IN = 0;
	/**
	 * Used for both GET_ACCOUNTS requests; onRequestPermissionsResult retries the login only for
	 * this code.
	 */
	private static final int PERMISSION_REQUEST_CODE = 432;
	/** Google plus Api helper **/
	private GoogleApiClient mGoogleApiClient;
	/** Whether the user asked to sign in **/
	private boolean mSignInClicked = false;
	/** Helper flag for if resolving connection failure **/
	private boolean mIntentInProgress;
	/** Google plus User **/
	private Person mPerson;
	/** Google login button **/
	private Button mLoginButton;
	/** Access token string **/
	private String mAccessToken;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_google_plus_button, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mLoginButton = (Button) view.findViewById(R.id.google_login_button_fragment);
		mLoginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (!Util.isNetworkAvailable(getActivity()))
				{
					onAuthFailed(getString(R.string.social_network_failed_text));
				} else {
					new AnalyticsEvent(isSignup ? "Signup Buttons" : "Login Buttons")
							.set("Button Type", "Google", false).send();

					// Without GET_ACCOUNTS the click only asks for it; the login carries on from
					// onRequestPermissionsResult.
					if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.GET_ACCOUNTS}, PERMISSION_REQUEST_CODE);
					} else {
						connectAndLogin();
					}
				}
			}
		});
	}

	private void connectAndLogin() {
		mSignInClicked = true;
		// An idle client is connected and onConnected continues the login; a client that is
		// connecting or connected goes straight to logInWithGooglePlus.
		if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		} else {
			logInWithGooglePlus();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Built here, before onResume connects it, so later callbacks find a client. It asks for
		// the Plus API with the login scope.
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.build();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Connecting on each resume loads the profile early; mSignInClicked is false then, so
		// onConnected stores mPerson without logging in.
		mGoogleApiClient.connect();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mGoogleApiClient.isConnected())
		{
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode,
									   Intent intent)
	{
		if (requestCode == RC_SIGN_IN)
		{
			// A cancelled screen clears mSignInClicked so the reconnect below does not log in; a
			// successful one shows the inherited progress dialog while the retry runs.
			if (responseCode != Activity.RESULT_OK)
			{
				mSignInClicked = false;
			} else if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}

			mIntentInProgress = false;

			if (!mGoogleApiClient.isConnected())
			{
				// A reconnect lets onConnected or onConnectionFailed carry on; a client that is
				// already connected is left as it is.
				mGoogleApiClient.reconnect();
			}
		}
	}

	@Override
	public void setButtonText(String text)
	{
		mLoginButton.setText(text);
	}

	@Override
	public void setIsSignup(boolean login)
	{
		super.setIsSignup(login);
		// Despite its name, a true argument picks the signup label and false picks the login
		// label.
		if (login)
		{
			setButtonText(getString(R.string.google_signup_button));
		}
		else
		{
			setButtonText(getString(R.string.google_login_button));
		}
	}

	@Override
	protected JSONObject getParams()
	{
		JSONObject userObject = new JSONObject();
		try
		{
			userObject.put("backend", getType());
			userObject.put("device_uuid", LtgApp.ANDROID_UID);
			userObject.put("access_token", mAccessToken);
			// The account name from the connected client is sent as the email. Any exception is
			// reported through onLoginFailed, and the partly filled object is still returned.
			String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
			userObject.put("email", email);
		} catch (Exception e) {
			Log.e("Ready4", "can't create the user object: " + e.getMessage());
			onLoginFailed("Failed to create user object for Google plus", isSignup);
		}
		return userObject;
	}

	@Override
	protected String getUrl()
	{
		return LtgApp.getInstance().getServerUrl() + "socialauthentication/";
	}

	@Override
	protected User onAuthorised(String message)
	{
		User user;
		try {
			JSONObject data = new JSONObject(message);
			user = User.singleton.get();
			user.resource_uri.set(data.getString("user"));
			user.email.set(data.getString("username"));
			final String firstName = mPerson.getName().getGivenName() == null ? " " : mPerson.getName().getGivenName();
			final String lastName = mPerson.getName().getFamilyName() == null ? " " : mPerson.getName().getFamilyName();
			user.first_name.set(firstName);
			user.last_name.set(lastName);
			// The extra fields are set only when the reply counts as a new account; a plain login
			// keeps the stored values.
			if (isSignup(message))
			{
				user.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
				user.creation_date.set(Util.getUtcDate());
				user.client_creation_date.set(user.creation_date.getValue());
				user.device_uuid.set(LtgApp.ANDROID_UID);
				user.uuid.set(data.getString("uuid"));
				user.nickname.set(Util.generateUserNickName(user));
				// Runs before the save below, so the avatar URL is stored with the rest.
				downloadPicture(user);
			}

			User.singleton.save();
			LocalStorage.getInstance().set("user_api_key", data.getString("api_key"));
		} catch (Exception e) {
			Log.e("Ready4", "failed to login with " + LoginProviders.GOOGLE_PLUS + ": " + e.getMessage());
			onLoginFailed(null, isSignup(message));
			user = null;
		}
		return user;
	}

    /**
     * Downloads the user avatar picture
     *
     * @param user the user whose avatar is set
     */
    private void downloadPicture(User user)
    {
		// The profile image URL becomes the avatar. A small version is only prefetched into
		// Fresco's disk cache, not decoded, so later loads of the URL can come from the cache.
		String url = mPerson.getImage().getUrl();
	    user.avatar.set(url);
		ImageRequest imageRequest =
				ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
						.setImageType(ImageRequest.ImageType.SMALL)
						.build();

		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		imagePipeline.prefetchToDiskCache(imageRequest, getActivity());

    }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e("LTG", GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
		// A resolution screen starts only after a click, with none open and a resolution on offer.
		// If sending it fails, the flag is reset and the client connects again.
		if (!mIntentInProgress && mSignInClicked && result.hasResolution())
		{
			try {

				result.startResolutionForResult(getActivity(), RC_SIGN_IN);
				mIntentInProgress = true;

			} catch (IntentSender.SendIntentException e) {
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		} else {
			// Show error to the user
			if (result.getErrorCode() != ConnectionResult.SIGN_IN_REQUIRED && mSignInClicked) {
				// Shown only after a click and for errors other than SIGN_IN_REQUIRED; other
				// failures are only logged.
				showFailedDialog(getErrorMessage(), isSignup);
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		try
		{
			if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null)
			{
				// The profile is kept for the names and the avatar in onAuthorised. Clearing the
				// default account means a later connection is not bound to this account.
				mPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
				// A connection made on resume stops here; only a pending click goes on.
				if (mSignInClicked)
				{
					logInWithGooglePlus();
				}
			}
		} catch (Exception e) {
			Log.e("Ready4", "can't get user profile info from the google plus: " + e.getMessage());
			onLoginFailed(null, isSignup);
		}
	}

	@Override
	public void onConnectionSuspended(int i)
	{
		// Reconnects at once; mSignInClicked keeps any pending login.
		mGoogleApiClient.connect();
	}

	private void logInWithGooglePlus()
	{
		// Cleared first, so later connection callbacks do not start a second login.
		mSignInClicked = false;
		// Checked again because the path through onConnected skips the click handler's check.
		if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.GET_ACCOUNTS}, PERMISSION_REQUEST_CODE);
		} else {
			getAccessToken(new Util.LtgCallback() {
				@Override
				public void done() {
					authorise();
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A result counts as granted only when no entry is negative; PERMISSION_DENIED is -1. An
		// empty array leaves granted true and retries the login.
		if(PERMISSION_REQUEST_CODE == requestCode)
		{
			boolean granted = true;
			for (int result : grantResults) {
				if (result < 0) {
					granted = false;
					break;
				}
			}
			if(granted) {
				connectAndLogin();
			}
		}
	}

	/**
	 * Fetches the token off the main thread. onPostExecute runs the callback only for a real
	 * token; null, from any failure, calls onLoginFailed. The marker "wait" means a consent screen
	 * was started, so nothing runs until the RC_SIGN_IN result.
	 */
	private void getAccessToken(final Util.LtgCallback callback)
	{
		//noinspection deprecation
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... p) {
				String token = null;
				try {
					Bundle appActivities = new Bundle();
					appActivities.putString("request_visible_actions", "");
					// GoogleAuthUtil takes an "oauth2:" prefix followed by space-separated scopes:
					// here the Plus login scope and email read.
					String scope = "oauth2:" + Plus.SCOPE_PLUS_LOGIN + " https://www.googleapis.com/auth/plus.profile.emails.read";
					String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
					token = GoogleAuthUtil.getToken(getActivity().getApplicationContext(), accountName, scope, appActivities);
				} catch (UserRecoverableAuthException e) {
					// Set so that a later connection logs in again once consent is given.
					mSignInClicked = true;
					getActivity().startActivityForResult(e.getIntent(), RC_SIGN_IN);
					token = "wait";
				} catch (Exception ignored) {

				}
				return token;
			}

			@Override
			protected void onPostExecute(String token) {
				super.onPostExecute(token);
				if(token == null)
				{
					onLoginFailed(null, isSignup);
				}
				else if (!token.equals("wait"))
				{
					mAccessToken = token;
					callback.done();
				}
			}
		}.execute();
	}
	
	@Override
	protected void onAuthFailed(String message)
	{
		// Skipped when the fragment is detached, since getString and the button need it.
		// "EmailMissing" must match exactly, then any text holding "already exists" gets the
		// duplicate-email message, and anything else gets the default error.
		if(isAdded())
		{
			mLoginButton.setEnabled(true);
			if (message.equals("EmailMissing"))
			{
				onLoginFailed(null, isSignup(message));
			}
			else if (message.contains("already exists"))
			{
				String error = getString(R.string.email_already_exist);
				onLoginFailed(error, isSignup(message));
			}
			else
			{
				Log.e("Ready4", "authorization error: " + message);
				onLoginFailed(getString(R.string.default_error), isSignup(message));
			}
		}
	}

	@Override
	protected String getType()
	{
		// GOOGLE_PLUS becomes "google-plus": lower-cased in a fixed locale so the device language
		// cannot change it, then underscores become hyphens. getParams sends it as "backend".
		return LoginProviders.GOOGLE_PLUS.name().toLowerCase(Locale.US).replace("_", "-");
	}
}

/*
 * Turns a Facebook login into a login or signup on the app's own server, shown as a single button.
 * A click clears the previous attempt and starts a Facebook login. onActivityResult hands the
 * result to mCallbackManager, whose callback stores the access token, while a ProfileTracker
 * stores the current Profile. Whichever of the two arrives second calls afterFacebookLogin, which
 * calls the inherited authorise and then logs out of the Facebook session. onAuthorised fills the
 * User singleton from the server reply and the profile, and onAuthFailed passes a missing-email
 * case to the host activity.
 */
package com.EvmeVan.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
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
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookButtonFragment extends AbsLoginFragment {

    private Button mLoginButton;
    private CallbackManager mCallbackManager;
    private Profile mUser;
    /**
     * Token from the latest successful Facebook login; reset to null on each click.
     */
    private String mAccessToekn;

    private String mButtonText;

    /**
     * Lock shared by the login callback, the profile tracker and the click handler, so the token
     * and the profile are stored and checked together.
     */
    private Object mBlocker = new Object();
    /**
     * Set by afterFacebookLogin and cleared on each click, so an attempt reaches the server once
     * even when both callbacks see both values.
     */
    private boolean loggedIn;

    private ProfileTracker mProfileTracker;

    @Override
    public void onDestroyView() {
        // Stops the tracker started in initProviderButton; the null check covers overrides of
        // initProviderButton that never create one.
        if (mProfileTracker != null) {
            mProfileTracker.stopTracking();
            mProfileTracker = null;
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_facebook_button, container, false);
    }

    @Override
    public void onInflate (Activity activity,
                    AttributeSet attrs,
                    Bundle savedInstanceState) {

        super.onInflate(activity, attrs, savedInstanceState);
        TypedArray a = activity.obtainStyledAttributes(attrs,
                R.styleable.FacebookFragment);
        CharSequence text = a.getText(0);
        if (text != null) {
            mButtonText = text.toString();
            // onInflate runs before the view exists, so mLoginButton is normally null here and the
            // text is applied later in onViewCreated.
            if (!TextUtils.isEmpty(mButtonText) && mLoginButton != null)
                mLoginButton.setText(mButtonText);
        }
        a.recycle();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(activity);
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoginButton = (Button) view.findViewById(R.id.facebook_fragment_button);
        if (!TextUtils.isEmpty(mButtonText))
            mLoginButton.setText(mButtonText);
        initProviderButton();
    }

    @Override
    public void setButtonText(String text) {
        // Needs the view: before onViewCreated mLoginButton is null, and setIsSignup inherits this
        // precondition.
        mLoginButton.setText(text);
    }

    @Override
    public void setIsSignup(boolean isSignup) {
        super.setIsSignup(isSignup);
        if (isSignup)
            setButtonText(getString(R.string.facebook_signup_button));
        else
            setButtonText(getString(R.string.facebook_login_button));
    }

    /**
     * Reached only from the two callbacks once both the token and the profile are known. loggedIn
     * is set first so the other callback's check fails. A null getParams is reported as a parsing
     * error, and the Facebook session is logged out either way.
     */
    private void afterFacebookLogin() {

        loggedIn = true;
        JSONObject params = getParams();
        if (params != null)
            authorise();
        else
            onLoginFailed("Parsing error",false);
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Without this forwarding the CallbackManager never delivers the result, and onSuccess
        // never runs.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void initProviderButton() {
        mUser = null;
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Checked outside and again inside mBlocker, so only the first onSuccess
                        // of an attempt stores the token. Example: the token arrives while mUser
                        // is null, so nothing else happens; the tracker later stores the profile,
                        // sees the token and calls afterFacebookLogin.
                        if (mAccessToekn == null) {
                            synchronized (mBlocker) {
                                if (mAccessToekn == null) {
                                    mAccessToekn = loginResult.getAccessToken().getToken();

                                    if (mUser != null && !loggedIn)
                                        afterFacebookLogin();
                                }
                            }
                        } else if (mUser != null && !loggedIn) {
                            afterFacebookLogin();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        onLoginFailed(exception.getMessage(), false);
                    }

                });

        // The tracker starts tracking when it is constructed. Like onSuccess, it keeps only the
        // first profile after each reset and starts the server call if the token is already
        // present.
        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                if (mUser == null) {
                    synchronized (mBlocker) {
                        if (mUser == null) {
                            mUser = currentProfile;
                            if (mAccessToekn != null && !loggedIn)
                                afterFacebookLogin();
                        }
                    }
                }
            }
        };

        mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the previous attempt under the lock, so the callbacks wait for fresh
                // values for both the token and the profile.
                loggedIn = false;
                synchronized (mBlocker) {
                    mAccessToekn = null;
                    mUser = null;
                }
                // With no network the Facebook login is never started, and the failure text goes
                // through onAuthFailed.
                if (Util.isNetworkAvailable(getActivity())) {
                    new AnalyticsEvent(isSignup ? "Signup Buttons" : "Login Buttons").
                            set("Button Type","Facebook",false).send();
                    LoginManager.getInstance().logInWithReadPermissions(getActivity(),
                            Arrays.asList("email", "public_profile"));
                } else
                    onAuthFailed(getString(R.string.social_network_failed_text));
            }
        });
    }


    /**
     * On JSONException returns null, which afterFacebookLogin reports as a parsing error.
     */
    @Override
    protected JSONObject getParams() {
        JSONObject userObject = new JSONObject();
        try {
            userObject.put("backend", getType());
            userObject.put("device_uuid", LtgApp.ANDROID_UID);
            userObject.put("access_token", mAccessToekn);
        } catch (JSONException e) {
            e.printStackTrace();
            userObject = null;
        }
        return userObject;
    }

    @Override
    protected String getUrl() {
        StringBuilder urlBuilder = new StringBuilder(LtgApp.getInstance().
                getServerUrl());
        urlBuilder.append("socialauthentication/");
        return urlBuilder.toString();
    }

    /**
     * Expects JSON with user, username and api_key, plus uuid on signup. A missing key or a null
     * mUser lands in the catch, which reports the failure and returns null.
     */
    @Override
    protected User onAuthorised(String body) {
        User user = null;
        try {
            JSONObject json = new JSONObject(body);
            user = User.singleton.get();
            user.resource_uri.set(json.getString("user"));
            user.email.set(json.getString("username"));

            // A null name from Facebook is stored as a single space.
            String firstName = mUser.getFirstName() == null ? " " : mUser.getFirstName();
            String lastName = mUser.getLastName() == null ? " " : mUser.getLastName();
            user.first_name.set(firstName);
            user.last_name.set(lastName);

            // Creation fields, uuid, nickname and avatar are set only when isSignup(body) is true;
            // on a returning login they are left as they are.
            if (isSignup(body)) {
                user.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
                user.creation_date.set(Util.getUtcDate());
                user.client_creation_date.set(user.creation_date.getValue());
                user.device_uuid.set(LtgApp.ANDROID_UID);
                user.uuid.set(json.getString("uuid"));

                user.nickname.set(Util.
                        generateUserNickName(user));

                downloadPicture(user);
            }
            User.singleton.save();
            LocalStorage.getInstance().set("user_api_key", json.getString("api_key"));
        } catch (Exception e) {
            Log.e("Ready4", "failed to login with " + getType() + ": " + e.getMessage());
            onLoginFailed(null, isSignup(body));
            user = null;
        }
        return user;
    }

    private void downloadPicture (User user) {
        // Requests a 180 by 180 picture URI, stores it as the avatar and prefetches the image into
        // Fresco's disk cache.
        String uriString = mUser.getProfilePictureUri(180, 180).toString();
        user.avatar.set(uriString);
        ImageRequest imageRequest
                = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(uriString))
                .setImageType(ImageRequest.ImageType.SMALL)
                .build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.prefetchToDiskCache(imageRequest, getActivity());
    }

    @Override
    protected void onAuthFailed(final String message) {
        // message must not be null. For EmailMissing the profile may not have arrived yet, so the
        // same check is reposted every 500 ms for as long as mUser stays null.
        if (message.equals("EmailMissing")) {
            if (mUser == null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onAuthFailed(message);
                    }
                },500);
            }
            else {
                // Saves the names, nickname and avatar first, then passes the Facebook id and
                // token to the host. The host must be a UserAccountActivity, or the cast throws
                // ClassCastException.
                String firstName = mUser.getFirstName() == null ? " " : mUser.getFirstName();
                String lastName = mUser.getLastName() == null ? " " : mUser.getLastName();
                User user = User.singleton.get();
                user.first_name.set(firstName);
                user.last_name.set(lastName);
                user.nickname.set(Util.
                        generateUserNickName(user));
                downloadPicture(user);
                User.singleton.save();
                ((UserAccountActivity) getActivity()).onFacebookEmailRequired(mUser.getId(),
                        mAccessToekn);
            }
        }
        else if (message.contains("already exists")) {
            onLoginFailed(getString(R.string.email_already_exist), isSignup(message));
        }
        else { // general error
            Log.e("Ready4", "authorization error: " + message);
            onLoginFailed(getString(R.string.default_error), isSignup(message));
        }
    }

    @Override
    protected String getType() {
        // Turns the enum name into the backend value: FACEBOOK becomes facebook, and any
        // underscore would become a hyphen.
        return LoginProviders.FACEBOOK.name().toLowerCase(Locale.US).replace("_", "-");
    }
}

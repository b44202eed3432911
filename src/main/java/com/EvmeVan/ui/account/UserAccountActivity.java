package com.EvmeVan.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;

/**
 * The sign-up and log-in screen. It opens on the email sign-up form, or on the log-in form when
 * started with extra_is_login_tab. The forms replace each other in center_container.
 */
public class UserAccountActivity extends LtgActivity {

    public static final String EXTRA_IS_LOGIN_TAB = "extra_is_login_tab";

    /**
     * Full-screen loader that the forms show while they talk to the server.
     */
    public View progressLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        progressLayout = findViewById(R.id.progress_layout);

        // After recreation the fragment manager restores the form that was showing.
        if (savedInstanceState == null) {
            Fragment fragment = getIntent().getBooleanExtra(EXTRA_IS_LOGIN_TAB, false) ? new LoginFragment() : new EmailSignupFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.center_container, fragment).commit();
        }
    }

    @Override
    protected boolean showInAppMessage() {
        return false;
    }

    /**
     * Facebook gave no email for this user, so a form asks for one before the sign-up goes on.
     * Back returns to the previous form.
     */
    public void onFacebookEmailRequired(String facebookId, String accessToken) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.center_container, FacebookEmailFragment.newInstance(facebookId, accessToken))
                .addToBackStack(null)
                .commit();
    }

    /**
     * The Facebook and Google sign-in flows are started on this activity, so their results are
     * handed to every fragment, at every depth. LoginFragment passes them on to its own child
     * fragments, so its children are skipped here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dispatchActivityResult(getSupportFragmentManager(), requestCode, resultCode, data);
    }

    private void dispatchActivityResult(FragmentManager fragmentManager, int requestCode, int resultCode, Intent data) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
            if (!(fragment instanceof LoginFragment)) {
                dispatchActivityResult(fragment.getChildFragmentManager(), requestCode, resultCode, data);
            }
        }
    }

    /**
     * Permissions are requested on this activity by the forms and by their nested sign-in
     * fragments, so every fragment, at every depth, gets the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        dispatchPermissionsResult(getSupportFragmentManager(), requestCode, permissions, grantResults);
    }

    private void dispatchPermissionsResult(FragmentManager fragmentManager, int requestCode, String[] permissions, int[] grantResults) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            dispatchPermissionsResult(fragment.getChildFragmentManager(), requestCode, permissions, grantResults);
        }
    }
}

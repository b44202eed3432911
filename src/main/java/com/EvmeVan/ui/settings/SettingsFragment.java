/*
 * Builds the settings screen from R.xml.settings and reacts to its rows. Most rows share one click
 * listener that switches on the preference key. The language row has its own change listener, and
 * so do the nested privacy and account screens. Any change that should rebuild the caller's
 * dashboard writes the recreateDashboard flag on the hosting SettingsActivity, and
 * onSaveInstanceState and onCreate keep that flag alive across recreation. Phone, address and
 * secure rows launch deep links under REQUEST_CODE, and their result recreates the activity so the
 * summaries are read again from User.
 */
package com.EvmeVan.ui.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.flatpages.AboutusActivity;
import com.EvmeVan.ui.view.WebViewDialogFragment;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.util.Deeplinking;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Tags the deep-link launches for phone, address and secure, so that onActivityResult
     * recreates the activity only for those.
     */
    private static final int REQUEST_CODE = 343;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag lives on the activity, which does not save it itself. It is restored here under
        // the same key that onSaveInstanceState writes, so a flag set before a rotation or a
        // language recreate is not lost.
        if (savedInstanceState != null) {
            ((SettingsActivity) getActivity()).recreateDashboard = savedInstanceState.getBoolean("recreate_dashboard");
        }

        setSettingScreen();
    }

    private void setSettingScreen() {
        addPreferencesFromResource(R.xml.settings);

        final Preference languagePreference = findPreference("language");
        // If translations are turned off, the language row is dropped from the main screen. The
        // reference is still used below, so the listener is attached to a row that is no longer
        // shown.
        if (!getResources().getBoolean(R.bool.ltg_property_allow_translations)) {
            PreferenceScreen settingScreen = (PreferenceScreen) findPreference("main");
            settingScreen.removePreference(languagePreference);
        }

        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                new AnalyticsEvent("Settings Menu").set("Button Type", "Language").send();
                // List-style preferences hand their value over as a String, so the language code
                // is parsed back to an int before it is stored.
                UserInfo.getInstance().setLanguage(Integer.parseInt((String) newValue));
                // The recreate is posted rather than run inline. It therefore happens after this
                // callback returns true and the preference has saved the new value. Setting the
                // flag first makes finish report that the dashboard must be rebuilt in the new
                // language.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((SettingsActivity) getActivity()).recreateDashboard = true;
                        getActivity().recreate();
                    }
                });

                return true;
            }
        });
        // Every key registered here shares one listener, which tells the rows apart by key.
        findPreference("about").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("eula").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("privacy").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("support").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("logout").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("phone").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("address").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("secure").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("reset").setOnPreferenceClickListener(onPreferenceClickListener);

        final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("privacy_screen");
        // A nested PreferenceScreen opens in its own dialog. Clicking it logs the event and wires
        // the dialog's up arrow to close that dialog.
        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                                          @Override
                                                          public boolean onPreferenceClick(Preference preference) {

                                                              new AnalyticsEvent("Settings Menu").set("Button Type", "Privacy").send();
                                                              setHomeAsUp(preferenceScreen);

                                                              return true;
                                                          }
                                                      }

        );

        final PreferenceScreen accountScreen = (PreferenceScreen) findPreference("account_screen");
        // The account screen appears only when the show_phone_dialog build property is set;
        // otherwise it is removed entirely. Its row summaries are filled in once, here, from the
        // current User, which is why returning from the phone or secure flows recreates the
        // activity.
        if (LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_show_phone_dialog)) {

            accountScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    setHomeAsUp(accountScreen);
                    return true;
                }
            });

            User user = User.singleton.get();

            // A summary is set only when both parts exist, and the two parts are joined with no
            // separator: area code "03" and number "1234567" show as "031234567".
            if (user.phone_area_code.getValue() != null && user.phone_number.getValue() != null)
                accountScreen.findPreference("phone").setSummary(user.phone_area_code.getValue() + user.phone_number.getValue());
            if (user.address.getValue() != null)
                accountScreen.findPreference("address").setSummary(user.address.getValue());
            Boolean isVerified = user.is_phone_verified.getValue();
            // The secure row gets a summary when the phone is verified or the phone_auth_tweak
            // value in local storage is nonzero. Verified shows the done_simple string; otherwise
            // it shows the no_top_school string.
            if ((isVerified != null && isVerified) || LocalStorage.getInstance().getInt("phone_auth_tweak") != 0)

                accountScreen.findPreference("secure").setSummary(isVerified != null && isVerified ? getString(R.string.done_simple) : getString(R.string.no_top_school));
        } else
            getPreferenceScreen().removePreference(accountScreen);

    }

    /**
     * Makes the up arrow of a nested screen's dialog close that dialog. It turns on the home-as-up
     * display, then finds the home view and attaches a dismiss listener to the widest container
     * that holds it.
     */
    private void setHomeAsUp(PreferenceScreen preferenceScreen) {
        if (preferenceScreen.getDialog().getActionBar() != null)
            preferenceScreen.getDialog().getActionBar().setDisplayHomeAsUpEnabled(true);

        final Dialog dialog = preferenceScreen.getDialog();

        // If the dialog has no home view, nothing is wired and the dialog can be closed only by
        // other means.
        View homeBtn = dialog.findViewById(android.R.id.home);
        if (homeBtn != null) {
            View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };

            // If the home view's parent is a FrameLayout whose own parent is a LinearLayout, the
            // listener goes on the LinearLayout, so the whole up area responds. A FrameLayout with
            // any other parent gets the listener itself. Otherwise the home view alone is
            // clickable.
            ViewParent homeBtnContainer = homeBtn.getParent();
            if (homeBtnContainer instanceof FrameLayout) {
                ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();
                if (containerParent instanceof LinearLayout) {
                    containerParent.setOnClickListener(dismissDialogClickListener);
                } else {
                    ((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
                }
            } else {
                homeBtn.setOnClickListener(dismissDialogClickListener);
            }
        }

    }

    /**
     * Shared click handler for the rows registered in setSettingScreen. The privacy and eula rows
     * open their URL in a WebViewDialogFragment on the support fragment manager, with no analytics
     * event.
     */
    Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            FragmentManager fm = ((LtgActivity) getActivity())
                    .getSupportFragmentManager();
            switch (preference.getKey()) {
                case "about":
                    startActivity(new Intent(getActivity(),
                            AboutusActivity.class));
                    new AnalyticsEvent("Settings Menu")
                            .set("Button Type", "About Us").send();
                    break;

                case "privacy":
                    WebViewDialogFragment
                            .newInstance(
                                    getString(R.string.privacy_title),
                                    getString(R.string.privacy_url))
                            .show(fm, "privacy");
                    break;
                case "eula":
                    WebViewDialogFragment
                            .newInstance(
                                    getString(R.string.eula_title),
                                    getString(R.string.eula_url))
                            .show(fm, "eula");

                    break;

                case "support":
                    openMail();
                    new AnalyticsEvent("Settings Menu")
                            .set("Button Type", "Support").send();
                    break;

                case "logout":
                    LtgApp.getInstance().logout();
                    new AnalyticsEvent("Settings Menu")
                            .set("Button Type", "Log Out").send();
                    break;
                case "sound":
                    new AnalyticsEvent("Settings Menu")
                            .set("Button Type", "Sound").send();
                    break;
                // Phone and address both open the same matcher/phone deep link.
                case "phone":
                case "address":
                    startActivityForResult(Deeplinking.getIntent(getActivity(), "matcher/phone"), REQUEST_CODE);
                    break;
                case "secure":
                    startActivityForResult(Deeplinking.getIntent(getActivity(), "secure"), REQUEST_CODE);
                    break;
                case "reset":
                    // The reset dialog sets the dashboard flag only through its callback, so the
                    // flag changes only if the runnable is invoked.
                    LtgApp.getInstance().showResetCourseDialog(new Runnable() {
                        @Override
                        public void run() {
                            ((SettingsActivity) getActivity()).recreateDashboard = true;
                        }
                    });
                    new AnalyticsEvent("Settings Menu")
                            .set("Button Type", "Reset Course").send();
            }
            // Returning false tells the framework the click was not consumed, so the preference's
            // default click handling still runs after this listener.
            return false;
        }
    };

    /**
     * Opens a share chooser for a plain-text ACTION_SEND with one fixed recipient. The chooser
     * lets the user pick the mail app.
     */
    public void openMail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_mail)));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same literal key that onCreate reads back.
        outState.putBoolean("recreate_dashboard", ((SettingsActivity) getActivity()).recreateDashboard);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result for REQUEST_CODE recreates the activity, whatever the result code is, so
        // the account summaries are rebuilt from the updated User.
        if (requestCode == REQUEST_CODE)
            getActivity().recreate();
    }

}

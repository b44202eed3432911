/*
 * Shows a full-screen, non-cancelable dialog that offers phone verification through the Digits
 * SDK, with the stored user phone number filled in. onViewCreated builds one auth config. On
 * success its callback marks the singleton User verified, splits off the dial code, stamps the
 * creation date and device id, saves and flushes, then reports the trimmed number. Failure and the
 * skip link both report onFailure, and skip also records 0 under "phone_auth_show". Each of these
 * three paths ends in dismissAllowingStateLoss. The caller's callback lives only in a field, so
 * every use checks it for null.
 */
package com.EvmeVan.ui.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.schools.recommendationtool.PhoneNumberManager;
import com.EvmeVan.util.Util;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthConfig;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;

public class PhoneAuthFragment extends DialogFragment {
    protected View rootView;

    protected Button authButton;
    protected TextView skipButton;
    /**
     * Set only by newInstance and never put in the arguments bundle, so a fragment that the system
     * recreates has it null; that is why each call site checks before calling.
     */
    private GetPhoneCallback callback;

    public interface GetPhoneCallback {
        void onSuccess(String phoneNumber);
        void onFailure();
    }

    /**
     * Use this factory rather than the constructor, since it is the only place a callback gets
     * attached.
     */
    public static PhoneAuthFragment newInstance(GetPhoneCallback callback) {
        PhoneAuthFragment fragment = new PhoneAuthFragment();
        fragment.callback = callback;
        return fragment;
    }
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_phone_signup, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back presses and outside touches do not close the dialog, so the user must choose to
        // verify or skip.
        this.setCancelable(false);

        // Built once per view, so the prefilled number is read from the User singleton now, not
        // when the button is tapped.
        final DigitsAuthConfig config = new DigitsAuthConfig.Builder()
                .withThemeResId(R.style.CustomDigitsTheme)
                .withPhoneNumber(User.singleton.get().phone_number.getValue())
                .withAuthCallBack(new AuthCallback() {
                    @Override
                    public void success(DigitsSession session, String phoneNumber) {
                        Toast.makeText(getActivity(), "Authentication successful for " + phoneNumber,
                                Toast.LENGTH_LONG).show();
                        User user = User.singleton.get();

                        user.is_phone_verified.set(true);

                        String countryCode = PhoneNumberManager.getDialCodeFromUSerCountryCode();

                        // With no dial code the number is stored as received and the area code is
                        // left unchanged. A number that starts with the dial code has it removed,
                        // so the area code and number fields hold separate parts.
                        if (countryCode != null) {
                            if (phoneNumber.startsWith(countryCode)) {
                                phoneNumber = phoneNumber.replace(countryCode, "");
                            }
                            user.phone_area_code.set(countryCode);
                        }

                        user.phone_number.set(phoneNumber);
                        user.client_creation_date.set(Util.getUtcDate());
                        user.device_uuid.set(LtgApp.ANDROID_UID);

                        // save and flush both run before the caller's onSuccess, so the caller
                        // sees the updated user.
                        User.singleton.save(user);

                        User.singleton.flush();

                        if (callback != null) {
                            callback.onSuccess(phoneNumber);
                        }

                        // dismissAllowingStateLoss lets the dialog close even if the host has
                        // already saved its state, which can be the case when this callback
                        // arrives.
                        dismissAllowingStateLoss();

                    }

                    @Override
                    public void failure(DigitsException exception) {
                        Log.d("Digits", "Sign in with Digits failure", exception);
                        if (callback != null) {
                            callback.onFailure();
                        }

                        dismissAllowingStateLoss();
                    }
                }).build();


        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Digits.authenticate(config);
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onFailure();
                }

                LocalStorage.getInstance().set("phone_auth_show", 0);

                dismissAllowingStateLoss();
            }
        });
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);


        //making the dialog fullscreen by making the window height and width full screen
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
        // A window feature must be requested before content is set, which is why this happens in
        // onCreateDialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // keep the dialog window at full screen size
        if (getDialog() == null) {
            return;
        }
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

     private void initView(View rootView) {
        authButton = (Button) rootView.findViewById(R.id.auth_button);
        skipButton = (TextView) rootView.findViewById(R.id.skip_button);
    }

}

package com.EvmeVan.ui.flatpages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.ui.schools.recommendationtool.PhoneNumberManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

/**
 * Full-screen dialog that asks for the user's phone number, address and zip code and saves them
 * on the user. It can offer "don't show again", which stops the phone popup from coming back.
 * Subclasses reuse the layout with their own texts and flow.
 */
public class GetPhoneDialog extends DialogFragment implements PhoneNumberManager.PhoneDialogOperations {

    private static final String ARGUMENT_SHOW_DONT_SHOW = "show_dont_show";

    /**
     * The same tweaks, with the same defaults, as the school matcher's phone page.
     */
    private static final Tweak<String> titleTweak = MixpanelAPI.stringTweak("gpn_title_txt",
            LtgApp.getInstance().getString(R.string.sm_q26_big_title));
    private static final Tweak<String> subtitleTweak = MixpanelAPI.stringTweak("gpn_subtitle_txt",
            LtgApp.getInstance().getString(R.string.sm_q26_title));

    /**
     * Held in a field rather than in the arguments, so only instances created by a newInstance
     * have it.
     */
    protected DialogInterface.OnDismissListener onDismissListener;
    protected PhoneNumberManager phoneNumberManager;
    protected TextView getPhoneSubtitle;
    protected TextView getPhoneSubtitle2;
    protected TextView submitButton;
    protected TextView dontShow;
    protected EditText getPhonePhone;
    protected EditText getPhoneCountryCode;
    protected EditText getPhoneAddress;
    protected EditText getPhoneZip;
    protected View getPhoneCongrats;
    private View progressLayout;

    public static GetPhoneDialog newInstance(DialogInterface.OnDismissListener onDismissListener, boolean showDontShow) {
        GetPhoneDialog dialog = new GetPhoneDialog();
        dialog.onDismissListener = onDismissListener;
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_SHOW_DONT_SHOW, showDontShow);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_get_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getPhoneSubtitle = (TextView) view.findViewById(R.id.get_phone_subtitle);
        getPhoneSubtitle2 = (TextView) view.findViewById(R.id.get_phone_subtitle_2);
        submitButton = (TextView) view.findViewById(R.id.get_phone_submit);
        dontShow = (TextView) view.findViewById(R.id.dont_show);
        getPhonePhone = (EditText) view.findViewById(R.id.get_phone_phone);
        getPhoneCountryCode = (EditText) view.findViewById(R.id.get_phone_country_code);
        getPhoneAddress = (EditText) view.findViewById(R.id.get_phone_address);
        getPhoneZip = (EditText) view.findViewById(R.id.get_phone_zip);
        getPhoneCongrats = view.findViewById(R.id.get_phone_congrats);
        progressLayout = view.findViewById(R.id.progress_layout);

        phoneNumberManager = new PhoneNumberManager.Builder(getActivity())
                .withPhoneFields(new PhoneNumberManager.PhoneFields(getPhonePhone, getPhoneCountryCode))
                .withAddressFields(new PhoneNumberManager.AddressFields(getPhoneAddress, getPhoneZip))
                .withDialogOperations(this)
                .build();
        phoneNumberManager.load(progressLayout);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumberManager.save(new PhoneNumberManager.OnPhoneSubmit() {
                    @Override
                    public void onSuccess() {
                        dismiss();
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });

        if (getArguments().getBoolean(ARGUMENT_SHOW_DONT_SHOW)) {
            dontShow.setVisibility(View.VISIBLE);
        }
        dontShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalStorage.getInstance().set(LocalStorage.GPN_DO_NOT_SHOW, true);
                dismiss();
            }
        });

        view.findViewById(R.id.x_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        updateLayoutByTweak(view);
    }

    /**
     * Sets the title texts from the phone tweaks. Subclasses with their own texts replace this.
     */
    protected void updateLayoutByTweak(View view) {
        getPhoneSubtitle.setText(titleTweak.get());
        getPhoneSubtitle2.setText(subtitleTweak.get());
    }

    /**
     * The phone number hint is started on the activity, which hands its result here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        phoneNumberManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void shouldShowKeyboard(View focusedControl) {
        focusedControl.requestFocus();
        InputMethodManager imm = (InputMethodManager) focusedControl.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(focusedControl, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void shouldHideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getPhonePhone.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getPhonePhone.getWindowToken(), 0);
    }

    @Override
    public void toggleProgressBar(boolean show) {
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}

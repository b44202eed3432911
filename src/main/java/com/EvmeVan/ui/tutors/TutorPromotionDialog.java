/*
 * Shows a full-screen dialog that collects a phone number for a tutoring request. Depending on a
 * resource flag, the number is either the user's own or a parent's. PhoneNumberManager binds and
 * validates the country-code and phone fields. In the own-number flow it also saves the number,
 * and the request email is built only after that save succeeds. In the parent flow the email is
 * built straight away, the number is stored as an analytics profile attribute, and share buttons
 * plus a contact picker let the user message the parent. afterSubmit adds the email row to
 * Email.table and switches the layout to a thank-you state.
 */
package com.EvmeVan.ui.tutors;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.databinding.DialogTutorPromotionBinding;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.ui.schools.recommendationtool.PhoneNumberManager;
import com.EvmeVan.util.Util;

public class TutorPromotionDialog extends DialogFragment implements PhoneNumberManager.PhoneDialogOperations{

    /**
     * Matches the contact picker started in the click listener with its result in
     * onActivityResult, so both places must use this same constant.
     */
    private static final int CONTACT_REQUEST_CODE = 45;

    /**
     * The listener is kept in a field and called from onDismiss after the default dismissal
     * handling; passing null simply means no callback.
     */
    public static TutorPromotionDialog newInstance(DialogInterface.OnDismissListener onDismissListener){
        TutorPromotionDialog dialog = new TutorPromotionDialog();
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    /**
     * Read once from app resources when the class is initialised. When true, the contact picker
     * and share section stay visible and the number is not saved through PhoneNumberManager.
     */
    private static final boolean isParentsApprovalRequired = LtgApp.getInstance()
            .getResources().getBoolean(R.bool.ltg_property_require_parent_confirmation);
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogTutorPromotionBinding binding;
    private PhoneNumberManager phoneNumberManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the returned root becomes the content of
        // the dialog built in onCreateDialog.
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_tutor_promotion, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null){
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new AnalyticsEvent("Tutor Phone Number Page View").send();
        // The keyboard is not auto-shown, and this fragment receives the manager's dialog
        // callbacks, which are left empty below.
        phoneNumberManager = new PhoneNumberManager.Builder(getActivity())
                .withPhoneFields(new PhoneNumberManager.PhoneFields(binding.phone, binding.countryCode))
                .setAutoShowKeyboard(false)
                .withDialogOperations(this)
                .build();
        phoneNumberManager.load(null, isParentsApprovalRequired);

        // All five buttons share one listener that dispatches on the view id, so a new button
        // needs both a registration here and a case in the switch.
        binding.submit.setOnClickListener(onClickListener);
        binding.smsButton.setOnClickListener(onClickListener);
        binding.whatsappButton.setOnClickListener(onClickListener);
        binding.generalShareButton.setOnClickListener(onClickListener);
        binding.chooseContact.setOnClickListener(onClickListener);

        // Without parent approval only the phone entry and submit button remain on screen.
        if (!isParentsApprovalRequired){
            binding.chooseContact.setVisibility(View.GONE);
            binding.shareLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results are ignored, so the phone field keeps whatever was typed.
        if (requestCode == CONTACT_REQUEST_CODE && resultCode == Activity.RESULT_OK){
                Uri contactData = data.getData();
                // Only the number column is requested; the picker was limited to phone rows, so
                // the returned URI points at a single phone entry.
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                Cursor cursor = getActivity().getContentResolver().query(contactData, projection,
                        null, null, null);
                // The first row's number is written into the phone field unchanged, and it is
                // checked only later by the manager's validation on submit.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phone = cursor.getString(columnIndex);
                cursor.close();
                binding.phone.setText(phone);
        }
    }

    /**
     * Empty because keyboard auto-show is turned off and this dialog has no progress indicator to
     * toggle.
     */
    @Override
    public void shouldHideKeyboard() {
    }

    @Override
    public void shouldShowKeyboard(View focusedControl) {
    }

    @Override
    public void toggleProgressBar(boolean show) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses a translucent full-screen theme and clears the dim flag so the screen behind is not
        // darkened, then stretches the window to match the parent both ways.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        // Keeps the soft keyboard hidden when the dialog opens, in line with
        // setAutoShowKeyboard(false).
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.submit:
                    new AnalyticsEvent("Tutor Request Info").send();
                    submit();
                    break;
                case R.id.sms_button:
                    new AnalyticsEvent("Tutor Send Message To Parent").set("Button Type", "SMS").send();
                    // The default SMS package can be null or empty; share then leaves the intent
                    // unpinned.
                    share(Telephony.Sms.getDefaultSmsPackage(getActivity()));
                    break;
                case R.id.whatsapp_button:
                    new AnalyticsEvent("Tutor Send Message To Parent").set("Button Type", "Whatsapp").send();
                    share("com.whatsapp");
                    break;
                case R.id.general_share_button:
                    new AnalyticsEvent("Tutor Send Message To Parent").set("Button Type", "General").send();
                    share(null);
                    break;
                case R.id.choose_contact:
                    new AnalyticsEvent("Tutor Send Message To Parent").set("Button Type", "Select from Contacts").send();
                    // Picking is restricted to the phone content type, so the result carries the
                    // NUMBER column that onActivityResult reads.
                    Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(intent, CONTACT_REQUEST_CODE);
                    break;
            }
        }
    };

    /**
     * Builds a plain-text ACTION_SEND carrying the share message. The target package is pinned
     * only when the name is non-empty and Util.isPackageExisted reports it installed. Otherwise
     * any handler can take it, so share("com.whatsapp") without WhatsApp installed behaves like
     * the general share button.
     */
    private void share(String packageName){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.tutor_share_message));
        sendIntent.setType("text/plain");
        if (!TextUtils.isEmpty(packageName) && Util.isPackageExisted(getActivity(), packageName)){
            sendIntent.setPackage(packageName);
        }
        startActivity(sendIntent);
    }

    private void submit(){
        // Nothing happens when validation fails, so the user stays on the form.
        if (phoneNumberManager.isValid(true)){
            // In the own-number flow afterSubmit runs only after a successful save. onError is
            // empty, so a failed save leaves the form enabled for another try.
            if (!isParentsApprovalRequired) {
                phoneNumberManager.save(new PhoneNumberManager.OnPhoneSubmit() {
                    @Override
                    public void onSuccess() {
                        afterSubmit();
                    }

                    @Override
                    public void onError() {

                    }
                });
            } else {
                afterSubmit();
            }
        }
    }

    private void afterSubmit(){
        final User user = User.singleton.get();
        String userFirstName = user.first_name.getValue();
        String userLastName = user.last_name.getValue();
        // The country code and number are joined exactly as typed; for example "+1" and "5551234"
        // become "+15551234".
        String phone = binding.countryCode.getText().toString() + binding.phone.getText().toString();
        String email = user.email.getValue();
        UserTest lastTest = UserTest.table.getBy(UserTest.TestType.Real, 1);
        Integer score = lastTest.previousScore.getValue();
        Email e = new Email();
        e.from_email.set((userFirstName+"."+userLastName).toLowerCase()+"@tutoring.example");
        e.to_email.set("tutor@tutoring.example");
        // The subject takes the form "Tutoring <test name> request | first last | phone".
        String subject = "Tutoring "+getString(R.string.test_name)+" request | "+
                userFirstName+" "+userLastName+" | "+ phone;
        e.subject.set(subject);
        String body = TutorEmail.compose();
        e.html.set(body);
        // The email row is added and then flushed so it is written to the table.
        Email.table.add(e);
        Email.table.flush();

        // In the parent flow the parent's full number is set as a profile attribute on an
        // analytics event with an empty name.
        if (isParentsApprovalRequired){
            new AnalyticsEvent("")
                    .setProfileAttribute("Parent Phone Number", binding.countryCode.getText().toString()+binding.phone.getText().toString());
        }

        // The parent flow hides the entry controls, leaving the share section and title. The
        // own-number flow disables and dims them to 0.3 alpha, so the number stays visible but
        // cannot be submitted again.
        if (isParentsApprovalRequired){
            binding.tutorPromoEnterPhoneTitle.setVisibility(View.GONE);
            binding.tutorPromoInstructionsTitle.setVisibility(View.GONE);
            binding.phoneSection.setVisibility(View.GONE);
            binding.submit.setVisibility(View.GONE);
        } else {
            binding.countryCode.setEnabled(false);
            binding.phone.setEnabled(false);
            binding.submit.setEnabled(false);
            binding.submit.setAlpha(0.3f);
            binding.phoneSection.setAlpha(0.3f);
        }

        // Both flows end by replacing the title with the thank-you text.
        binding.tutorPhoneTitle.setText(R.string.thank_you_only);
    }

    private void append(StringBuilder sb, String name, Object t){
        if (t != null){
            sb.append(String.format("<br><b>%s:</b> ", name));
            sb.append(t);
        }
    }
}

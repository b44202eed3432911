/*
 * Shows a text-entry dialog whose title, button label, subject and follow-up message come from a
 * parcelled ContactUsDetails; the positive button stays disabled until the user types something.
 * Pressing it queues two Email records and then flushes the table once. The first goes to the
 * support inbox, with a body from getBody that lists user and device details before the typed
 * text. The second is an acknowledgement to the user's own address. An analytics event is sent
 * only when a non-empty source was supplied.
 */
package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Dialog that is opened when the user clicks on the contact us button.
 * Presents the user with several details for the user to explain his issue with presentation.
 */
public class ContactUsDialog extends DialogFragment {

    private static final String ARGUMENT_DETAILS = "details";
    private static final String ARGUMENT_SOURCE = "source";
    private ContactUsDetails details;
    private EditText contactUsText;
    private User user;
    private String source;

    public ContactUsDialog() {
    }

    /**
     * Constructs a new instance of {@link ContactUsDialog}.
     *
     * @param details The details of the contact us request.
     */
    public static ContactUsDialog newInstance(ContactUsDetails details) {
        // A null source means the positive button never sends the "Report Content" analytics
        // event.
        return newInstance(details, null);
    }

    /**
     * Instances must be created here rather than with the constructor, because onCreateDialog
     * reads both values back from the arguments bundle. Bundling them also means they can be read
     * back when the fragment is recreated.
     */
    public static ContactUsDialog newInstance(ContactUsDetails details, String source) {
        ContactUsDialog dialog = new ContactUsDialog();
        Bundle bundle = new Bundle();

        bundle.putParcelable(ARGUMENT_DETAILS, details);
        bundle.putString(ARGUMENT_SOURCE, source);
        dialog.setArguments(bundle);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater;
        AlertDialog.Builder alertDialog;
        final String fromEmail;
        AlertDialog dialog;
        View view;

        // getArguments() is only non-null when the dialog came from newInstance.
        details = getArguments().getParcelable(ARGUMENT_DETAILS);
        source = getArguments().getString(ARGUMENT_SOURCE);

        user = User.singleton.get();

        inflater = LayoutInflater.from(getActivity());
        view = inflater.inflate(R.layout.contact_us_dialog, null, false);

        contactUsText = (EditText) view.findViewById(R.id.contact_us_text);

        // The sender address is built as first.last plus a fixed domain and lower-cased with
        // Locale.ENGLISH, so no locale-specific case rules apply. For example, "First" and "Last"
        // become "first.last" followed by the domain.
        fromEmail = (user.first_name.getValue()
                + "."
                + user.last_name.getValue()
                + "@company.example").toLowerCase(Locale.ENGLISH);

        alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(view);
        alertDialog.setTitle(details.title);
        // A null listener means Cancel only closes the dialog and creates no email.
        alertDialog.setNegativeButton(R.string.cancel, null);
        // The button starts disabled; onStart enables it only while the text field is non-empty.
        alertDialog.setPositiveButton(details.buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Email email;
                Email emailToFreshDesk;

                // The report message takes its subject from details.subject and its HTML body from
                // getBody(), which reads the current text field.
                email = new Email();
                email.from_email.set(fromEmail);
                email.to_email.set("info@company.example");
                email.subject.set(details.subject);
                email.html.set(getBody());
                Email.table.add(email);

                // The acknowledgement goes back to the user's own email, with the title and body
                // taken from details. Unless the seven-argument ContactUsDetails constructor was
                // used, the title is the thank_you_only string.
                emailToFreshDesk = new Email();
                emailToFreshDesk.from_email.set("info@company.example");
                emailToFreshDesk.to_email.set(User.singleton.get().email.getValue());
                emailToFreshDesk.subject.set(details.feedbackTitle);
                emailToFreshDesk.html.set(details.feedbackEmailBody);
                Email.table.add(emailToFreshDesk);

                // The table is flushed once, after both records have been added.
                Email.table.flush();
                Toast.makeText(getActivity(), R.string.report_success, Toast.LENGTH_LONG).show();
                if(!TextUtils.isEmpty(source)) {
                    new AnalyticsEvent("Report Content")
                            .set("Action", source, false)
                            .send();
                }
            }
        });

        dialog = alertDialog.create();
        // Touching outside dismisses the dialog like Cancel, and no email is created.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onStart() {
        // The dialog is shown inside super.onStart(), and the AlertDialog buttons only exist after
        // that. This is why the lookups below come after the super call.
        super.onStart();
        if(getDialog() != null) {
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(contactUsText.length() > 0);
            contactUsText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() > 0);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * Builds the HTML body of the email: the user and device details followed by the text the user wrote.
     */
    private String getBody() {
        HashMap<String, String> fixedDetails;
        StringBuilder builder;

        // A HashMap does not keep insertion order, so the rows can appear in any order in the
        // email.
        fixedDetails = new HashMap<>();

        fixedDetails.put("Name", user.first_name.getValue() + " " + user.last_name.getValue());
        fixedDetails.put("Email", user.email.getValue());
        fixedDetails.put("Test", getResources().getString(R.string.test_name));
        // The platform is stored as an int; Util.getEnumValue turns it into a User.PLATFORM
        // constant, and that constant's name() is what is shown.
        fixedDetails.put("Platform", Util.getEnumValue(User.PLATFORM.class, user.platform_last_logged_in.getValue().intValue()).name());

        try {
            // If the package lookup fails, the stack trace is printed and the email simply has no
            // Version row.
            fixedDetails.put("Version", getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        fixedDetails.put("Device", Build.BRAND + " " + Build.MODEL);

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
        // The time is always shown in the fixed "EST" zone with a literal " EST" suffix, whatever
        // the device's zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("EST"));
        fixedDetails.put("Date", sdf.format(new Date()) + " EST");

        // Extra details are added last, so a key such as "Device" in extraDetails replaces the
        // fixed value.
        fixedDetails.putAll(details.extraDetails);

        builder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = fixedDetails.entrySet().iterator();
        // All key/value rows go inside one h4 block, each as a bold "Key:" followed by the value
        // and a line break.
        builder.append("<h4>");
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            builder
            .append("<b>")
            .append(entry.getKey())
            .append(":</b>")
            .append(entry.getValue())
            .append("<br>");
        }
        builder.append("</h4>");
        // The user's text is appended as typed, after the details block.
        builder.append(contactUsText.getText().toString());

        return builder.toString();
    }

    /**
     * Holds up to date details about a contact us request.
     */
    public static class ContactUsDetails implements Parcelable {

        int icon;
        String title;
        String buttonText;
        String subject;
        String feedbackTitle;
        String feedbackEmailBody;
        HashMap<String, String> extraDetails;

        /**
         * Constructs a new instance
         *
         * @param title The contact us button's pressed, this is the title of the dialog that will present to the user.
         * @param icon The icon to display.
         * @param buttonText The text of the positive button.
         * @param subject What is the subject of the new case.
         * @param extraDetails A map of extra details to append to the body of the email.
         * */
        public ContactUsDetails(String title, int icon, String buttonText, String subject, String feedbackEmailBody, HashMap<String, String> extraDetails) {
            // This constructor defaults feedbackTitle to the app's thank_you_only string. Note
            // that in the delegated call feedbackEmailBody comes before feedbackTitle.
            this(title, icon, buttonText, subject, feedbackEmailBody, LtgApp.getInstance().getString(R.string.thank_you_only), extraDetails);
        }

        public ContactUsDetails(String title, int icon, String buttonText, String subject, String feedbackEmailBody, String feedbackTitle, HashMap<String, String> extraDetails) {
            init(title, icon, buttonText, subject, feedbackEmailBody, feedbackTitle, extraDetails);
        }

        private void init(String title, int icon, String buttonText, String subject, String feedbackEmailBody, String feedbackTitle, HashMap<String, String> extraDetails) {
            this.title = title;
            this.icon = icon;
            this.buttonText = buttonText;
            this.subject = subject;
            this.feedbackEmailBody = feedbackEmailBody;
            this.feedbackTitle = feedbackTitle;
            this.extraDetails = extraDetails;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in the Parcel constructor field by
            // field, or values end up in the wrong fields.
            dest.writeString(title);
            dest.writeInt(icon);
            dest.writeString(buttonText);
            dest.writeString(subject);
            dest.writeString(feedbackEmailBody);
            dest.writeString(feedbackTitle);
            dest.writeSerializable(extraDetails);
        }

        private ContactUsDetails() { }

        protected ContactUsDetails(Parcel in) {
            title = in.readString();
            icon = in.readInt();
            buttonText = in.readString();
            subject = in.readString();
            feedbackEmailBody = in.readString();
            feedbackTitle = in.readString();
            // The map is read back with readSerializable, mirroring writeSerializable, and then
            // cast back to the HashMap type.
            extraDetails = (HashMap<String, String>) in.readSerializable();
        }

        /**
         * The Parcelable contract requires this CREATOR so that getParcelable in onCreateDialog
         * can rebuild the details.
         */
        public static final Parcelable.Creator<ContactUsDetails> CREATOR = new Parcelable.Creator<ContactUsDetails>() {
            @Override
            public ContactUsDetails createFromParcel(Parcel source) {
                return new ContactUsDetails(source);
            }

            @Override
            public ContactUsDetails[] newArray(int size) {
                return new ContactUsDetails[size];
            }
        };
    }

}

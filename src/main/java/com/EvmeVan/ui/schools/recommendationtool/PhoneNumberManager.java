package com.EvmeVan.ui.schools.recommendationtool;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills, checks and saves the user's phone number (dial code and number) and, when the screen
 * has them, address and zip code. The screen gives its fields and the dialog operations through
 * the Builder. When the user has no phone number yet, the system's phone number hint is offered;
 * its answer comes back through onActivityResult of the activity given to the Builder.
 */
public class PhoneNumberManager {

    /**
     * US state names, as schools store them in their country, to their postal codes.
     */
    public static final Map<String, String> stateMap = new HashMap<>();
    /**
     * ISO country codes to international dial codes.
     */
    private static final Map<String, String> dialCodes = new HashMap<>();

    static {
        String[] states = ("Alabama,AL,Alaska,AK,Arizona,AZ,Arkansas,AR,California,CA,Colorado,CO,Connecticut,CT,"
                + "Delaware,DE,District of Columbia,DC,Florida,FL,Georgia,GA,Hawaii,HI,Idaho,ID,Illinois,IL,Indiana,IN,"
                + "Iowa,IA,Kansas,KS,Kentucky,KY,Louisiana,LA,Maine,ME,Maryland,MD,Massachusetts,MA,Michigan,MI,"
                + "Minnesota,MN,Mississippi,MS,Missouri,MO,Montana,MT,Nebraska,NE,Nevada,NV,New Hampshire,NH,"
                + "New Jersey,NJ,New Mexico,NM,New York,NY,North Carolina,NC,North Dakota,ND,Ohio,OH,Oklahoma,OK,"
                + "Oregon,OR,Pennsylvania,PA,Puerto Rico,PR,Rhode Island,RI,South Carolina,SC,South Dakota,SD,"
                + "Tennessee,TN,Texas,TX,Utah,UT,Vermont,VT,Virginia,VA,Washington,WA,West Virginia,WV,Wisconsin,WI,"
                + "Wyoming,WY").split(",");
        for (int i = 0; i < states.length; i += 2) {
            stateMap.put(states[i], states[i + 1]);
        }

        // Each entry is the two-letter country code followed by its dial code, e.g. "IL972".
        Matcher matcher = Pattern.compile("([A-Z]{2})(\\d+)").matcher(
                "AD376AE971AF93AG1AI1AL355AM374AO244AR54AS1AT43AU61AW297AZ994BA387BB1BD880BE32BF226BG359BH973"
                + "BI257BJ229BM1BN673BO591BR55BS1BT975BW267BY375BZ501CA1CD243CF236CG242CH41CI225CK682CL56CM237"
                + "CN86CO57CR506CU53CV238CW599CY357CZ420DE49DJ253DK45DM1DO1DZ213EC593EE372EG20ER291ES34ET251"
                + "FI358FJ679FM691FO298FR33GA241GB44GD1GE995GF594GH233GI350GL299GM220GN224GP590GQ240GR30GT502"
                + "GU1GW245GY592HK852HN504HR385HT509HU36ID62IE353IL972IN91IQ964IR98IS354IT39JM1JO962JP81KE254"
                + "KG996KH855KI686KM269KN1KP850KR82KW965KY1KZ7LA856LB961LC1LI423LK94LR231LS266LT370LU352LV371"
                + "LY218MA212MC377MD373ME382MG261MH692MK389ML223MM95MN976MO853MP1MQ596MR222MS1MT356MU230MV960"
                + "MW265MX52MY60MZ258NA264NC687NE227NG234NI505NL31NO47NP977NR674NZ64OM968PA507PE51PF689PG675"
                + "PH63PK92PL48PR1PS970PT351PW680PY595QA974RE262RO40RS381RU7RW250SA966SB677SC248SD249SE46SG65"
                + "SI386SK421SL232SM378SN221SO252SR597SS211ST239SV503SX1SY963SZ268TC1TD235TG228TH66TJ992TL670"
                + "TM993TN216TO676TR90TT1TV688TW886TZ255UA380UG256US1UY598UZ998VA39VC1VE58VG1VI1VN84VU678WS685"
                + "XK383YE967YT262ZA27ZM260ZW263");
        while (matcher.find()) {
            dialCodes.put(matcher.group(1), "+" + matcher.group(2));
        }
    }

    private static final int HINT_REQUEST_CODE = 43;

    private final FragmentActivity activity;
    private final PhoneFields phoneFields;
    private final AddressFields addressFields;
    private final PhoneDialogOperations dialogOperations;
    private final boolean autoShowKeyboard;

    private PhoneNumberManager(Builder builder) {
        activity = builder.activity;
        phoneFields = builder.phoneFields;
        addressFields = builder.addressFields;
        dialogOperations = builder.dialogOperations;
        autoShowKeyboard = builder.autoShowKeyboard;
    }

    /**
     * The dial code of the country the server located the user in, e.g. "+1" for "us", or null
     * when that country is not known.
     */
    public static String getDialCodeFromUSerCountryCode() {
        String countryCode = User.singleton.get().country_code.getValue();
        return countryCode == null ? null : dialCodes.get(countryCode.toUpperCase(Locale.US));
    }

    public void load(View progress) {
        load(progress, false);
    }

    /**
     * Fills the fields from the stored user at once, then refreshes the user from the server,
     * showing progress meanwhile, and fills them again from it. In parents mode the phone fields
     * take a parent's number, so only the dial code of the user's country is filled in.
     */
    public void load(final View progress, final boolean parentsMode) {
        fill(parentsMode);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        User.singleton.forceUpdate(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                fill(parentsMode);
                if (autoShowKeyboard) {
                    dialogOperations.shouldShowKeyboard(phoneFields.phone);
                }
                // Only offered while the screen shows the phone field.
                if (!parentsMode && TextUtils.isEmpty(User.singleton.get().phone_number.getValue())
                        && phoneFields.phone.getVisibility() == View.VISIBLE) {
                    requestPhoneNumberHint();
                }
            }
        });
    }

    private void fill(boolean parentsMode) {
        User user = User.singleton.get();
        String dialCode = user.phone_area_code.getValue();
        if (parentsMode || TextUtils.isEmpty(dialCode)) {
            dialCode = getDialCodeFromUSerCountryCode();
        }
        phoneFields.countryCode.setText(dialCode);
        if (!parentsMode) {
            phoneFields.phone.setText(user.phone_number.getValue());
        }
        if (addressFields != null) {
            addressFields.address.setText(user.address.getValue());
            addressFields.zip.setText(user.zipcode.getValue());
        }
    }

    /**
     * Opens the system picker of the device's phone numbers. Without Play services there is none,
     * and the user types the number.
     */
    private void requestPhoneNumberHint() {
        HintRequest hintRequest = new HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build();
        PendingIntent intent = Credentials.getClient(activity.getApplicationContext()).getHintPickerIntent(hintRequest);
        try {
            activity.startIntentSenderForResult(intent.getIntentSender(), HINT_REQUEST_CODE, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e("Ready4", "phone number hint failed: " + e.getMessage());
        }
    }

    /**
     * A picked number comes in international form, e.g. "+15551234567"; the dial code already in
     * its field is cut off the front.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == HINT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
            String number = credential.getId();
            String dialCode = phoneFields.countryCode.getText().toString().trim();
            if (!dialCode.isEmpty() && number.startsWith(dialCode)) {
                number = number.substring(dialCode.length());
            }
            phoneFields.phone.setText(number);
        }
    }

    /**
     * Every field is checked, so with showErrors each wrong field shows its error at once.
     */
    public boolean isValid(boolean showErrors) {
        boolean isValid = check(phoneFields.countryCode, "\\+?\\d{1,4}", R.string.phone_country_code_error, showErrors)
                & check(phoneFields.phone, "[\\d\\s()-]{6,20}", R.string.phone_number_error, showErrors);
        if (addressFields != null) {
            isValid = check(addressFields.address, ".*\\S.*", R.string.phone_address_error, showErrors)
                    & check(addressFields.zip, "[\\w\\s-]{3,10}", R.string.phone_zip_error, showErrors)
                    & isValid;
        }
        return isValid;
    }

    private boolean check(EditText field, String regex, int errorId, boolean showErrors) {
        boolean isValid = field.getText().toString().trim().matches(regex);
        if (showErrors) {
            field.setError(isValid ? null : field.getContext().getString(errorId));
        }
        return isValid;
    }

    /**
     * Saves the fields on the user and sends the user to the server. An invalid field, or a
     * failed upload, reports onError.
     */
    public void save(final OnPhoneSubmit onPhoneSubmit) {
        if (!isValid(true)) {
            onPhoneSubmit.onError();
            return;
        }
        dialogOperations.shouldHideKeyboard();
        dialogOperations.toggleProgressBar(true);

        String dialCode = phoneFields.countryCode.getText().toString().trim();
        User user = User.singleton.get();
        user.phone_area_code.set(dialCode.startsWith("+") ? dialCode : "+" + dialCode);
        user.phone_number.set(phoneFields.phone.getText().toString().replaceAll("[\\s()-]", ""));
        if (addressFields != null) {
            user.address.set(addressFields.address.getText().toString().trim());
            user.zipcode.set(addressFields.zip.getText().toString().trim());
        }
        user.client_creation_date.set(Util.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save(user);
        User.singleton.flush(new DbTable.OnFlushListener() {
            @Override
            public void onSuccess() {
                dialogOperations.toggleProgressBar(false);
                onPhoneSubmit.onSuccess();
            }

            @Override
            public void onFailed() {
                dialogOperations.toggleProgressBar(false);
                onPhoneSubmit.onError();
            }
        });
    }

    public static class Builder {
        private final FragmentActivity activity;
        private PhoneFields phoneFields;
        private AddressFields addressFields;
        private PhoneDialogOperations dialogOperations;
        private boolean autoShowKeyboard = true;

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        public Builder withPhoneFields(PhoneFields phoneFields) {
            this.phoneFields = phoneFields;
            return this;
        }

        public Builder withAddressFields(AddressFields addressFields) {
            this.addressFields = addressFields;
            return this;
        }

        public Builder withDialogOperations(PhoneDialogOperations dialogOperations) {
            this.dialogOperations = dialogOperations;
            return this;
        }

        /**
         * Whether loading ends with the keyboard shown on the phone field; true unless set.
         */
        public Builder setAutoShowKeyboard(boolean autoShowKeyboard) {
            this.autoShowKeyboard = autoShowKeyboard;
            return this;
        }

        public PhoneNumberManager build() {
            return new PhoneNumberManager(this);
        }
    }

    public static class PhoneFields {
        private final EditText phone;
        private final EditText countryCode;

        public PhoneFields(EditText phone, EditText countryCode) {
            this.phone = phone;
            this.countryCode = countryCode;
        }
    }

    public static class AddressFields {
        private final EditText address;
        private final EditText zip;

        public AddressFields(EditText address, EditText zip) {
            this.address = address;
            this.zip = zip;
        }
    }

    public interface OnPhoneSubmit {
        void onSuccess();

        void onError();
    }

    /**
     * What the screen that holds the fields does for the manager.
     */
    public interface PhoneDialogOperations {
        void shouldShowKeyboard(View focusedControl);

        void shouldHideKeyboard();

        void toggleProgressBar(boolean show);
    }
}

/*
 * Abstract base for screens that collect a contact form (first and last name, phone, WeChat
 * account, QQ number) and post it to a server with a type code that the subclass supplies.
 * initUserForm prefills the two name fields from the stored User singleton and attaches one shared
 * watcher to all five inputs. Every edit then reruns updateSubmitButton, which enables the submit
 * button only while every field is non-empty. submit reads the fields, shows a blocking progress
 * dialog, and sends everything through AsyncHttpHelper; both callbacks dismiss the dialog and show
 * a toast. downloadQrCode writes a bundled QR image into the public Pictures folder.
 */
package com.EvmeVan.ui.touchdown;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.comm.AsyncHttpHelper;
import com.EvmeVan.db.user.User;

import java.io.File;
import java.io.FileOutputStream;

public abstract class TouchDownFormActivity extends LtgActivity {

    TextView text;

    /**
     * Every view is looked up by ID and used without a null check, so subclasses must call this
     * only after setting a layout that contains all five fields and the clearFocus view.
     */
    protected void initUserForm() {
        // init view
        final EditText firstNameInput = (EditText) findViewById(R.id.firstname);
        final EditText lastNameInput = (EditText) findViewById(R.id.lastname);
        final EditText phoneNumberInput = (EditText) findViewById(R.id.phone_number);
        final EditText weChatInput = (EditText) findViewById(R.id.we_chat_account);
        final EditText qqNumberInput = (EditText) findViewById(R.id.qq_number);

        // take data from database
        User user = User.singleton.get();

        // The names are set before the watcher is attached, so this prefill does not run
        // updateSubmitButton; the button keeps the layout's enabled state until the first edit.
        firstNameInput.setText(user.first_name.getValue());
        lastNameInput.setText(user.last_name.getValue());

        TextWatcher textWatcher;

        // A single watcher instance serves all five fields; it reacts only after a change, and its
        // other two callbacks do nothing.
        textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        // add listeners
        firstNameInput.addTextChangedListener(textWatcher);
        lastNameInput.addTextChangedListener(textWatcher);
        phoneNumberInput.addTextChangedListener(textWatcher);
        weChatInput.addTextChangedListener(textWatcher);
        qqNumberInput.addTextChangedListener(textWatcher);


        // hide keyboard
        firstNameInput.clearFocus();
        // Focus is parked on the separate clearFocus view so that no input field holds it when the
        // screen opens.
        View clearFocus = this.findViewById(R.id.clearFocus);
        clearFocus.requestFocus();
    }

    /**
     * Code identifying which form this is; submit sends it as a decimal string, so a return value
     * of 3 is sent as "3".
     */
    protected abstract int getType();

    /**
     * The values are sent exactly as typed, with no trimming or checks here; the submit button's
     * enabled state is the only guard against empty fields.
     */
    public void submit(View view) {
        // get data from form
        EditText firstNameInput = (EditText) findViewById(R.id.firstname);
        EditText lastNameInput = (EditText) findViewById(R.id.lastname);
        EditText phoneNumberInput = (EditText) findViewById(R.id.phone_number);
        EditText weChatInput = (EditText) findViewById(R.id.we_chat_account);
        EditText qqNumberInput = (EditText) findViewById(R.id.qq_number);

        // Indeterminate, with an empty title; it stays up until one of the two callbacks below
        // dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.send), true);

        String touchDownType = String.valueOf(this.getType());

        // send data to server
        AsyncHttpHelper.getInstance().contactTouchdown(
                firstNameInput.getText().toString(),
                lastNameInput.getText().toString(),
                phoneNumberInput.getText().toString(),
                weChatInput.getText().toString(),
                qqNumberInput.getText().toString(),
                touchDownType,
                new AsyncHttpHelper.HttpPostCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Toast.makeText(TouchDownFormActivity.this, getResources().getString(R.string.sent_success), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(String error) {
                        Toast.makeText(TouchDownFormActivity.this, getResources().getString(R.string.sent_failed), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        // The error text passed to onFailure is not logged; only this fixed
                        // message is logged, under the tag "Ready4".
                        Log.e("Ready4", "failed to send the touchdown data");
                    }
                });
    }

    /**
     * enable/disable submit button depending on input data
     */
    private void updateSubmitButton() {
        EditText firstNameInput = (EditText) findViewById(R.id.firstname);
        EditText lastNameInput = (EditText) findViewById(R.id.lastname);
        EditText phoneNumberInput = (EditText) findViewById(R.id.phone_number);
        EditText weChatInput = (EditText) findViewById(R.id.we_chat_account);
        EditText qqNumberInput = (EditText) findViewById(R.id.qq_number);
        Button submitButton = (Button) findViewById(R.id.submit);

        // Both branches test the current enabled state, so setEnabled runs only on a real change.
        // Example: with all five fields filled and the button enabled, clearing the QQ field takes
        // the first branch and disables it; typing into that field again takes the second branch
        // once all five are non-empty.
        if (submitButton.isEnabled() && (firstNameInput.getText().length() == 0 || lastNameInput.getText().length() == 0 || phoneNumberInput.getText().length() == 0 || weChatInput.getText().length() == 0 || qqNumberInput.getText().length() == 0)) {
            submitButton.setEnabled(false);
        } else if (!submitButton.isEnabled() && firstNameInput.getText().length() > 0 && lastNameInput.getText().length() > 0 && phoneNumberInput.getText().length() > 0 && weChatInput.getText().length() > 0 && qqNumberInput.getText().length() > 0) {
            submitButton.setEnabled(true);
        }
    }

    /**
     * download touchdown master qr code
     */
    public void downloadQrCode(View view) {
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.touchdown_master_qr);
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File file = new File(path, "touchdown_master_qr.png");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                // The stream is closed even when compress or flush throws, and the exception still
                // reaches the outer catch.
                fileOutputStream.close();
            }
            Toast.makeText(TouchDownFormActivity.this, getResources().getString(R.string.download_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(TouchDownFormActivity.this, getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
            Log.e("Ready4", "can't download the qr code: " + e.getMessage());
        }
    }
}

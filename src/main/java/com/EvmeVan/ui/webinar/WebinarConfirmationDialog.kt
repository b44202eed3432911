/*
 * Shows a full-screen, transparent dialog that asks for a phone number, handing the loading and
 * saving of that number to PhoneNumberManager, which calls back into this fragment through
 * PhoneDialogOperations to show or hide the progress overlay. onCreateDialog sets up the window,
 * onCreateView inflates the layout, onViewCreated connects the manager to the layout's fields and
 * buttons, and onStart stretches the window to full size. The dialog closes after a successful
 * save, on the close button or on Back.
 */
package com.EvmeVan.ui.webinar

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.EvmeVan.R
import com.EvmeVan.db.user.User
import com.EvmeVan.ui.schools.recommendationtool.PhoneNumberManager

class WebinarConfirmationDialog : DialogFragment(), PhoneNumberManager.PhoneDialogOperations {
    private lateinit var phoneNumberManager: PhoneNumberManager
    /**
     * Told when the dialog goes away, however it is closed: DialogFragment makes itself the
     * dialog's dismiss listener once the dialog exists, and its onDismiss passes it on.
     */
    var onDismissListener: DialogInterface.OnDismissListener? = null
        set(listener) {
            field = listener
            // Before the dialog exists, onCreateDialog picks up the field instead.
            if (dialog != null) {
                dialog.setOnDismissListener(this)
            }
        }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
    }

    /**
     * Keyboard hooks do nothing in this dialog.
     */
    override fun shouldHideKeyboard() {}
    override fun shouldShowKeyboard(focusView: View?) {}

    override fun toggleProgressBar(shouldShow: Boolean) {
        // Uses view!!, so this only works while the fragment's view exists, from onViewCreated
        // until the view is destroyed.
        view!!.findViewById<FrameLayout>(R.id.progress_layout).visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.dialog_fragment_webinar_confirm, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built here because it needs the inflated phone fields; it must exist before load runs
        // and before the submit button can be tapped.
        phoneNumberManager = PhoneNumberManager.Builder(activity)
                .withPhoneFields(
                        PhoneNumberManager.PhoneFields(view!!.findViewById(R.id.get_phone_phone),
                                view!!.findViewById(R.id.get_phone_country_code))
                )
                .withDialogOperations(this)
                .build()
        phoneNumberManager.load(view!!.findViewById(R.id.progress_layout))
        // The subtitle is filled with the test name string and the current user's email.
        view!!.findViewById<TextView>(R.id.get_phone_subtitle_2).text = getString(R.string.webinar_confirm,
                    getString(R.string.test_name), User.singleton.get().email.value)
        view!!.findViewById<Button>(R.id.get_phone_submit).setOnClickListener {
            phoneNumberManager.save(object : PhoneNumberManager.OnPhoneSubmit {
                override fun onSuccess() {
                    dismiss()
                }

                // On a failed save the dialog stays open and shows nothing itself.
                override fun onError() {}
            })
        }
        view!!.findViewById<FrameLayout>(R.id.x_close).setOnClickListener { dismiss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Must be requested before the dialog gets its content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // No dimming and a transparent background, so only the inflated layout draws over the
        // screen behind.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setOnDismissListener(onDismissListener)
        // Back dismisses, which tells the dismiss listener; returning false leaves the key
        // unconsumed.
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
                return@OnKeyListener false
            }
            false
        })
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // safety check
        if (dialog != null) {
            // dialog is null when the fragment is not shown as a dialog; setting the layout here,
            // once the dialog is started, makes it fill the screen.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}

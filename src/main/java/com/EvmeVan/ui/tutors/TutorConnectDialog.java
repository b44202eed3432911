/*
 * A popup built on SelectorDialog where the user types or pastes a tutor's connect code to link
 * that tutor. A ViewFlipper switches between the code-entry page and an explanation page. A text
 * watcher keeps the connect button disabled until the code has at least nine characters.
 * Connecting checks server status, refreshes tutors through the owning TutorListActivity, looks
 * the code up locally, and rejects unknown, already connected or inactive tutors; otherwise it
 * adds a UserTutorConnection and flushes the table, and only a successful flush notifies the
 * listener and closes the popup. The context is cast to TutorListActivity, so the popup must be
 * created from one.
 */
package com.EvmeVan.ui.tutors;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.user.UserTutorConnection;
import com.EvmeVan.util.SelectorDialog;
import com.EvmeVan.util.Util;

import java.util.List;

public class TutorConnectDialog extends SelectorDialog {
    /**
     * Called only after the new connection has been added and flushed successfully.
     */
    public interface OnTutorConnectionListener {
        public void onConnect(Tutor tutor);
    }

    /**
     * Both this field and the listener are set only by newInstance, so an instance built with the
     * bare constructor leaves them null.
     */
    private View mAnchorView;
    private OnTutorConnectionListener mConnectionListener;

    private ViewFlipper mViewFlipper;
    private TextView mErrorText;

    private TextView mWhatsThisText;
    private ImageView mValidator;
    private EditText mTutorEnterCode;

    private Button mTutorConnectBtn;
    private Button mCancelBtn;
    private Button mBackButton;

    /**
     * Each edit first hides the error and validator and disables the button, then afterTextChanged
     * decides again. Example: "abc12345" (8 characters) shows the minimum-length error with the
     * validator selected, and the button stays off; a ninth character shows the validator
     * unselected and enables the button.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mErrorText.setVisibility(View.GONE);
            mValidator.setVisibility(View.GONE);
            mTutorConnectBtn.setEnabled(false);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String code = s.toString();
            if (code.length() < 9) {
                showError(context.getString(R.string.minimum_error_message, 9));
                mValidator.setSelected(true);
                mValidator.setVisibility(View.VISIBLE);
            } else {
                mValidator.setSelected(false);
                mValidator.setVisibility(View.VISIBLE);
                mTutorConnectBtn.setEnabled(true);
            }
        }
    };


    /**
     * One listener serves all four buttons and branches on which view was clicked.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.equals(mCancelBtn)) {


                // This goes through the overridden dismiss, which resets the form and sends the
                // "Cancel" event.
                dismiss();
            } else if (view.equals(mWhatsThisText)) {
                new AnalyticsEvent("Tutor Connect")
                        .set("Button Type", "What is this")
                        .send();
                mViewFlipper.showNext();

            } else if (view.equals(mBackButton)) {
                // Back also calls showNext, not showPrevious; ViewFlipper wraps from its last
                // child to its first, which is what brings the entry page back.
                mViewFlipper.showNext();

            } else if (view.equals(mTutorConnectBtn)) {
                // The spinner is shown and the button disabled before any network work, so
                // repeated taps cannot start a second attempt; every exit path below calls
                // setConnectButton(false) to undo this.
                setConnectButton(true);
                new AnalyticsEvent("Tutor Connect")
                        .set("Button Type", "Connect")
                        .send();

                LtgApp.getInstance().checkServerStatus(new LtgApp.OnServerMaintenanceListener() {

                    @Override
                    public void onServerMaintenance() {
                        // The base maintenance handling is kept; the button is then restored so
                        // the user can retry.
                        super.onServerMaintenance();
                        setConnectButton(false);
                    }

                    @Override
                    public void onServerConnected() {
                        ((TutorListActivity) context).refreshTutors(new Runnable() {
                            @Override
                            public void run() {
                                // check tutor code
                                final String connect_code = mTutorEnterCode.getText().toString();
                                // The refreshed local table is searched by connect_code; if
                                // several tutors share the code, the first one is used.
                                List<Tutor> tutors = Tutor.table.noFilters().getBy(Tutor.properties.connect_code, connect_code);
                                if (tutors.size() <= 0) {
                                    new AnalyticsEvent("Tutor Connect")
                                            .set("Button Type", "Wrong Code")
                                            .send();
                                    showError(context.getString(R.string.no_tutor));
                                    setConnectButton(false);
                                } else {
                                    final Tutor tutor = tutors.get(0);

                                    // check if this tutor already connected
                                    List<UserTutorConnection> oldConnection = UserTutorConnection.table.getBy(tutor);
                                    // An existing connection is checked before activity, so a code
                                    // for a tutor who is both connected and inactive reports
                                    // "already connected".
                                    if (oldConnection.size() > 0) {
                                        showError(context.getString(R.string.tutor_already));
                                        setConnectButton(false);
                                    } else if (!tutor.is_active.getValue()) {
                                        showError(context.getString(R.string.tutor_no_longer_active));
                                        setConnectButton(false);
                                    } else {
                                        // add tutor to database
                                        UserTutorConnection userTutorConnection = new UserTutorConnection(tutor);
                                        userTutorConnection.connect_code.set(connect_code);
                                        userTutorConnection.client_creation_date.set(Util.getUtcDate());
                                        userTutorConnection.device_uuid.set(LtgApp.ANDROID_UID);
                                        // The row is added locally before the flush; onFailed
                                        // removes it with removeBy(tutor), so a failed flush
                                        // leaves no connection to this tutor.
                                        UserTutorConnection.table.add(userTutorConnection);

                                        UserTutorConnection.table.flush(new DbTable.OnFlushListener() {
                                            @Override
                                            public void onSuccess() {
                                                // The keyboard is hidden and the listener notified
                                                // before closing; this dismiss is the overridden
                                                // one, so it also clears the form and sends the
                                                // "Cancel" event.
                                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(dialog.getContentView().getWindowToken(), 0);
                                                mConnectionListener.onConnect(tutor);
                                                setConnectButton(false);
                                                dismiss();
                                            }

                                            @Override
                                            public void onFailed() {
                                                UserTutorConnection.table.removeBy(tutor);
                                                showError(context.getString(R.string.social_network_failed_text));
                                                setConnectButton(false);
                                            }
                                        });
                                    }
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // Runs when refreshing the tutors fails; it shows the same message
                                // as a failed flush.
                                showError(context.getString(R.string.social_network_failed_text));
                                setConnectButton(false);
                            }
                        });
                    }
                });
            }
        }
    };

    /**
     * addLayout reads dialog.getContentView(), so the superclass constructor must already have
     * built the content that createRootView supplies.
     */
    public TutorConnectDialog(Context context) {
        super(context);
        addLayout();
        setOnShowListener(new OnShowListener() {
           @Override
           public void onShow() {
               darkForground();
           }
        });
    }

    /**
     * Takes its context from the anchor view and sets the listener and anchor that
     * toggleVisibility and a successful connect rely on.
     */
    public static TutorConnectDialog newInstance(View anchorView, OnTutorConnectionListener connectionListener) {
        TutorConnectDialog tutorConnect = new TutorConnectDialog(anchorView.getContext());
        tutorConnect.mConnectionListener = connectionListener;
        tutorConnect.mAnchorView = anchorView;

        return tutorConnect;
    }

    @Override
    protected int getWidthParams() {
        // The popup spans the full width of its parent.
        return LinearLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected View createRootView() {
        return LayoutInflater.from(context).inflate(R.layout.tutor_connect, null);
    }

    private void addLayout() {
        View view = dialog.getContentView();

        //Init progress layout
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.tutor_connect_flipper);
        mErrorText = (TextView) view.findViewById(R.id.error_text);

        //Init field layout
        mWhatsThisText = (TextView) view.findViewById(R.id.whats_this_text);
        mTutorEnterCode = (EditText) view.findViewById(R.id.tutor_enter_code);
        mTutorConnectBtn = (Button) view.findViewById(R.id.tutor_connect);
        mCancelBtn = (Button) view.findViewById(R.id.tutor_connect_cancel);
        mValidator = (ImageView) view.findViewById(R.id.tutor_code_validator);

        mTutorConnectBtn.setOnClickListener(onClickListener);
        mCancelBtn.setOnClickListener(onClickListener);
        mWhatsThisText.setOnClickListener(onClickListener);
        mTutorEnterCode.addTextChangedListener(textWatcher);

        // long click pastes the clipboard text as the code
        mTutorEnterCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press replaces the field with the first clip item's text when the clip
                // has any; setText then runs the length check. Returning true consumes the long
                // click even when nothing is pasted.
                final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0 && clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
                    String codeString = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                    mTutorEnterCode.setText(codeString);
                }
                return true;
            }
        });

        //Init What is this layout
        mBackButton = (Button) view.findViewById(R.id.tutor_what_is_back_btn);
        mBackButton.setOnClickListener(onClickListener);
    }

    /**
     * Only shows the message; the next edit or dismiss hides it again.
     */
    private void showError(String message) {
        mErrorText.setText(message);
        mErrorText.setVisibility(View.VISIBLE);
    }

    /**
     * False makes the progress view INVISIBLE, so it keeps its space, and enables the button
     * whatever the current code length.
     */
    private void setConnectButton(boolean isClicked) {
        if (isClicked) {
            dialog.getContentView().findViewById(R.id.connectionProgress).setVisibility(View.VISIBLE);
            mTutorConnectBtn.setEnabled(false);
        } else {
            dialog.getContentView().findViewById(R.id.connectionProgress).setVisibility(View.INVISIBLE);
            mTutorConnectBtn.setEnabled(true);
        }
    }

    public void toggleVisibility() {
        // Acts as a toggle: it closes the popup when it is showing and otherwise shows it at
        // mAnchorView.
        if (isShowing()) {
            dismiss();
        } else {
            show(mAnchorView, 1);
        }
    }

    @Override
    public void dismiss() {
        // Clearing the text fires the watcher, which shows the length error and validator for the
        // empty code; the next three lines undo that, so they must stay after setText.
        mTutorEnterCode.setText("");
        mErrorText.setVisibility(View.GONE);
        mValidator.setVisibility(View.GONE);
        mTutorConnectBtn.setEnabled(false);

        // Sent on every dismiss, including the one after a successful connect.
        new AnalyticsEvent("Tutor Connect")
                .set("Button Type", "Cancel")
                .send();

        super.dismiss();
    }
}

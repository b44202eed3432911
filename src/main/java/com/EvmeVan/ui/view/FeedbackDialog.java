/*
 * Shows a title-less rating dialog whose texts and callback arrive in a parcelled
 * FeedbackDataItem. Title and subtitle are hidden when empty, and a rating below 4 reveals a
 * free-text feedback field. Submit passes the text and rating to the listener and marks the dialog
 * as submitted. Any other way of closing it calls the listener's onExit from onDismiss instead.
 */
package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;

import com.EvmeVan.R;
import com.EvmeVan.databinding.DialogFeedbackBinding;

import java.io.Serializable;

public class FeedbackDialog extends DialogFragment {

    private static final String FEEDBACK_ARG = "feedback_args";

    private FeedbackDataItem dataItem;
    private DialogFeedbackBinding binding;
    /**
     * This flag is set only by the submit button, so onDismiss can tell a submit apart from a
     * close.
     */
    private boolean submitted;

    public static FeedbackDialog newInstance(FeedbackDataItem feedbackDataItem) {
        FeedbackDialog dialog = new FeedbackDialog();
        Bundle args = new Bundle();
        args.putParcelable(FEEDBACK_ARG, feedbackDataItem);
        dialog.setArguments(args);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The binding is kept so that onViewCreated can reach the views by name.
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_feedback, container, false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // dataItem is only available when the dialog was created through newInstance.
        dataItem = getArguments().getParcelable(FEEDBACK_ARG);

        if(!TextUtils.isEmpty(dataItem.title)) {
            binding.title.setText(dataItem.title);
        } else {
            binding.title.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(dataItem.subtitle)) {
            binding.subtitle.setText(dataItem.subtitle);
        } else {
            binding.subtitle.setVisibility(View.GONE);
        }

        binding.question.setText(dataItem.question);

        binding.rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // The field is only ever made visible here, never hidden again. For example, a rating
            // of 3.5 shows it, and later raising the rating to 5 leaves it shown.
            if(rating < 4) {
                binding.feedback.setVisibility(View.VISIBLE);
            }
            }
        });

        binding.submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feedback text is read even when the field stayed hidden, so it can be an
                // empty string.
                dataItem.listener.onSubmit(binding.feedback.getText().toString(), binding.rating.getRating());
                // submitted must be set before dismiss(), because dismissing calls onDismiss,
                // which would otherwise call onExit as well.
                submitted = true;
                dismiss();
            }
        });

        binding.xClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(!submitted) {
            // This runs for the close button and for any other dismissal that did not go through
            // submit.
            dataItem.listener.onExit();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here, before the framework sets the dialog's content, so the
        // layout's own title view is the only title shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public static class FeedbackDataItem implements Parcelable {

        public String title;
        public String subtitle;
        public String question;
        /**
         * The listener travels inside the arguments bundle, which is why OnSubmitListener extends
         * Serializable.
         */
        private OnSubmitListener listener;

        public FeedbackDataItem(OnSubmitListener listener) {
            this.listener = listener;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(subtitle);
            dest.writeString(question);
            // The listener is written with writeSerializable and read back in the same position by
            // the Parcel constructor.
            dest.writeSerializable(listener);
        }

        protected FeedbackDataItem(Parcel in) {
            this.title = in.readString();
            this.subtitle = in.readString();
            this.question = in.readString();
            // The read order matches writeToParcel, and the deserialized listener is cast back to
            // OnSubmitListener.
            this.listener = (OnSubmitListener) in.readSerializable();
        }

        /**
         * The Parcelable contract requires this CREATOR so that getParcelable in onViewCreated can
         * rebuild the item.
         */
        public static final Creator<FeedbackDataItem> CREATOR = new Creator<FeedbackDataItem>() {
            @Override
            public FeedbackDataItem createFromParcel(Parcel source) {
                return new FeedbackDataItem(source);
            }

            @Override
            public FeedbackDataItem[] newArray(int size) {
                return new FeedbackDataItem[size];
            }
        };
    }

    /**
     * Implementations must be Serializable so they can be written into the parcel together with
     * the rest of the item.
     */
    public interface OnSubmitListener extends Serializable{
        void onSubmit(String feedback, float rating);
        void onExit();
    }

}

/*
 * Shows a full-screen, undimmed dialog that either invites the user to take the profile evaluation
 * or, once it is done, offers to share the app. Whether it is done comes from the
 * "profile_evaluation_done" flag that QuestionnaireActivity sets on submit; it decides both the
 * texts shown and what the logo button does. The quit button only logs an analytics event, while
 * the logo button either shares the app or logs a submit event and opens the evaluation URL
 * through a deep-link intent. Every click then dismisses the dialog.
 */
package com.EvmeVan.ui.questionnaire;

import android.app.Dialog;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.databinding.DialogProfileEvaluationBinding;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.util.Deeplinking;

public class ProfileEvaluationDialogFragment extends DialogFragment {

    private DialogProfileEvaluationBinding binding;
    /**
     * Read once, when the fragment instance is constructed, so a flag set afterwards only shows up
     * in a new instance.
     */
    private final boolean isDoneProfileEvaluation = LocalStorage.getInstance().getBoolean("profile_evaluation_done");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog attaches the returned root view itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_profile_evaluation, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.quitButton.setOnClickListener(onClickListener);
        binding.logo.setOnClickListener(onClickListener);
        // When not done, the texts from the layout stay as they are.
        if(isDoneProfileEvaluation) {
            binding.title.setText(R.string.profile_evaluation_title_done);
            binding.text.setText(R.string.veritus_text_done);
            binding.logo.setText(R.string.veritus_submit_done);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested here because a window feature must be set before the dialog receives its
        // content view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clearing the dim keeps the screen behind the dialog at full brightness.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            // Copying the current attributes first means only the size changes; MATCH_PARENT in
            // both directions makes the dialog fill the screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getDialog().getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any view other than these two gets no action of its own and is only dismissed.
            if (view.equals(binding.quitButton)) {
                new AnalyticsEvent("Profile Evaluation")
                        .set("Button Type", "Quit", false)
                        .send();
            } else if (view.equals(binding.logo)) {
                if(isDoneProfileEvaluation) {
                    UserInfo.getInstance().shareTheApp(getActivity());
                }
                else {
                    new AnalyticsEvent("Profile Evaluation")
                            .set("Button Type", "Submit", false)
                            .send();
                    startActivity(Deeplinking.getIntent(
                            getActivity(),
                            getString(R.string.profile_evaluation_url)
                    ));
                }
            }
            // Runs after every branch; the state-loss variant does not throw if the fragment's
            // state has already been saved, for example after startActivity.
            dismissAllowingStateLoss();
        }
    };
}

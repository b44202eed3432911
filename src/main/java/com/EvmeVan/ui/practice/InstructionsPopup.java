package com.EvmeVan.ui.practice;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Shows some instructions a new user to the app should know.
 *
 */
public class InstructionsPopup extends DialogFragment {

    /**
     * Each constant has one matching view in onViewCreated, and its name() forms the storage key
     * in show(), so renaming a constant resets whether users have seen it.
     */
    public enum Instruction {
        PROGRESSBAR_SCROLLABLE,
        SWIPE,
        TAP_PROGRESS,
        ELIMINATE,
        REINSTATE,
        ZOOM,
        PINCH,
    }

    /**
     * Filled only by show() and not saved to the instance state, which is why a restored dialog is
     * dismissed rather than shown empty.
     */
    private List<Instruction> instructionsToShow = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.practice_instructions_popup, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Show instructions which should be shown
        for (Instruction instruction : instructionsToShow) {
            // Only visibility is set here, so list order does not change where instructions
            // appear, and duplicates are harmless.
            switch (instruction) {
                case PROGRESSBAR_SCROLLABLE:
                    view.findViewById(R.id.scroll_progressbar_instruction).setVisibility(View.VISIBLE);
                    break;
                case SWIPE:
                    view.findViewById(R.id.swipe_instruction).setVisibility(View.VISIBLE);
                    break;
                case TAP_PROGRESS:
                    view.findViewById(R.id.tap_progress_instruction).setVisibility(View.VISIBLE);
                    break;
                case ELIMINATE:
                    view.findViewById(R.id.eliminate_instruction).setVisibility(View.VISIBLE);
                    break;
                case REINSTATE:
                    view.findViewById(R.id.reinstate_instruction).setVisibility(View.VISIBLE);
                    break;
                case ZOOM:
                    view.findViewById(R.id.zoom_instruction).setVisibility(View.VISIBLE);
                    break;
                case PINCH:
                    view.findViewById(R.id.pinch_instruction).setVisibility(View.VISIBLE);
                    break;
            }
        }

        view.findViewById(R.id.got_it_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window feature has to be requested before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A dialog restored from a saved state is dismissed right away
        if (savedInstanceState != null) {
            // Posting defers the dismiss until the restore has finished, instead of dismissing
            // from inside dialog creation.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
        return dialog;
    }

    /**
     * Sets the instructions to show.
     */
    public void show(FragmentManager fragmentManager, Instruction... instructions) {
        show(fragmentManager, Arrays.asList(instructions));
    }

    /**
     * Sets the instructions to show.
     */
    public void show(FragmentManager fragmentManager, List<Instruction> instructions) {
        // Cleared so a second call does not carry over instructions from the first.
        instructionsToShow.clear();
        Date currentDate = new Date();

        // Check each instruction and see if we should show them
        for (Instruction instruction : instructions) {
            // For SWIPE the key is "practice_instruction_SWIPE".
            String key = String.format("practice_instruction_%1$s", instruction.name());
            String prevSeenDateString = LocalStorage.getInstance().get(key);

            // The stored value goes from null to a date to "-". An instruction shows on its first
            // request and once more on a request made over 24 hours after the previous request,
            // then never again. Each request in between refreshes the date, so the gap counts from
            // the last request. Example: requested at 09:00 and 15:00 on one day, shown only at
            // 09:00; requested at 16:00 the next day, shown and set to "-".
            if (prevSeenDateString == null) {
                // If the key was never set then should show
                LocalStorage.getInstance().set(key, Util.getUtcDate());
                instructionsToShow.add(instruction);
            } else if (!prevSeenDateString.equals("-")) {
                // If key was set not to be seen again then we don't show
                Date prevSeenDate = Util.parseDate(prevSeenDateString, true);

                // If 24 hours have passed since the instruction was last seen then we need to show
                if (currentDate.getTime() - prevSeenDate.getTime() > 24 * 60 * 60 * 1000) {
                    // Set to this instruction not to be seen again
                    LocalStorage.getInstance().set(key, "-");
                    instructionsToShow.add(instruction);
                } else {
                    // Refresh the last seen date
                    LocalStorage.getInstance().set(key, Util.getUtcDate());
                }
            }
        }

        // No dialog is created when nothing qualifies.
        if (instructionsToShow.size() > 0) {
            show(fragmentManager, "instructions");
        }
    }
}

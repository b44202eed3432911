/*
 * Shows an alert dialog holding a centered number picker and reports the chosen number to a
 * listener when OK is pressed. Title, range and starting number travel in the fragment arguments
 * on first creation and in the saved state after recreation. The step set by setOffset lives only
 * in a field and in the saved state. With a step, the picker shows a list of labels and works with
 * indexes into it, so every write and read of its value converts between index and number.
 */
package com.EvmeVan.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class NumberPickerDialog extends DialogFragment {
	
	private int minNumber;
	private int maxNumber;
	/**
	 * Boxed so that null means no number has been picked on this instance yet; onCreateDialog then
	 * falls back to the argument value.
	 */
	private Integer defaultNumber;
    /**
     * Step between offered numbers, or null to offer every integer from minNumber to maxNumber.
     */
    private Integer offsetNumber;
	private String title;
	private OnNumberSetListener listener;
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_MIN_NUMBER = "min_num";
	private static final String EXTRA_MAX_NUMBER = "max_num";
	private static final String EXTRA_DEFAULT_NUMBER = "default_num";
	private static final String EXTRA_OFFSET_NUMBER = "offset_num";
	
	public interface OnNumberSetListener {
		 void onNumberSet(int number);
	}
	
	/**
	 * @return A new instance of NumberPickerDialog 
	 */
	public static NumberPickerDialog newInstance(String title, int minNumber, int maxNumber, Integer defaultNumber) {
		NumberPickerDialog dialog = new NumberPickerDialog();
		Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, title);
		args.putInt(EXTRA_MIN_NUMBER, minNumber);
		args.putInt(EXTRA_MAX_NUMBER, maxNumber);
		args.putInt(EXTRA_DEFAULT_NUMBER, defaultNumber);
		dialog.setArguments(args);
		return dialog;
	}

    /**
     * Not stored in the arguments, so it takes effect only if called before onCreateDialog runs on
     * this instance; after recreation it comes back from the saved state.
     */
    public void setOffset(int offsetNumber) {
        this.offsetNumber = offsetNumber;
    }

	/**
	 * Set a listener for when the number is selected
	 */
	public void SetOnNumberSetListener(OnNumberSetListener listener) {
		this.listener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null state means a fresh creation, so values come from the arguments; otherwise the
		// saved copy wins, including the last number picked with OK.
		if (savedInstanceState == null) {
			title = getArguments().getString(EXTRA_TITLE);
			minNumber = getArguments().getInt(EXTRA_MIN_NUMBER);
			maxNumber = getArguments().getInt(EXTRA_MAX_NUMBER);
			// keep the last selected number if there is one
			defaultNumber = defaultNumber == null ? getArguments().getInt(EXTRA_DEFAULT_NUMBER) : defaultNumber;
		}
		else {
			title = savedInstanceState.getString(EXTRA_TITLE);
			minNumber = savedInstanceState.getInt(EXTRA_MIN_NUMBER);
			maxNumber = savedInstanceState.getInt(EXTRA_MAX_NUMBER);
			defaultNumber = savedInstanceState.getInt(EXTRA_DEFAULT_NUMBER);
			if (savedInstanceState.containsKey(EXTRA_OFFSET_NUMBER)) {
				offsetNumber = savedInstanceState.getInt(EXTRA_OFFSET_NUMBER);
			}
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        final NumberPicker numberPicker = new NumberPicker(getActivity());
        numberPicker.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // don't focus on the edittext that shows the current number because the keyboard pops up.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setWrapSelectorWheel(false);
        int currNum = defaultNumber;

        if (offsetNumber != null) {
            // One label per step, counting min itself: min 10, max 50, step 5 gives (50 - 10) / 5
            // + 1 = 9 labels, 10 through 50. A range the step doesn't divide, such as max 52,
            // still gives 9 labels and never reaches 52.
            String[] strings = new String[(maxNumber - minNumber) / offsetNumber + 1];

            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(strings.length - 1);

            for (int i = 0; i < strings.length; i++) {
                strings[i] = String.valueOf(minNumber + offsetNumber * i);

                // Matched on the label text, so a default that falls between steps selects nothing
                // and the picker stays on index 0.
                if (strings[i].equals(String.valueOf(currNum))) {
                    numberPicker.setValue(i);
                }
            }

            numberPicker.setDisplayedValues(strings);

        } else {
            numberPicker.setMinValue(minNumber);
            numberPicker.setMaxValue(maxNumber);
            numberPicker.setValue(currNum);
        }
        
        // set numberpicker to be centered in dialog
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        layout.addView(numberPicker);
		
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				int selectedNum = numberPicker.getValue();

                if (offsetNumber != null) {
                    // Turns the picked index back into a number: index 3 with min 10 and step 5
                    // gives 10 + 5 * 3 = 25.
                    selectedNum = minNumber + offsetNumber * selectedNum;
                }

                // Remembered so a later onCreateDialog on this instance, and the saved state,
                // start from this choice.
                defaultNumber = selectedNum;
				listener.onNumberSet(selectedNum);
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the keys that onCreateDialog reads back when savedInstanceState is not null; the
        // step is written only when set, which matches the containsKey check there.
        outState.putString(EXTRA_TITLE, title);
        outState.putInt(EXTRA_MIN_NUMBER, minNumber);
        outState.putInt(EXTRA_MAX_NUMBER, maxNumber);
        outState.putInt(EXTRA_DEFAULT_NUMBER, defaultNumber);
        if (offsetNumber != null) {
            outState.putInt(EXTRA_OFFSET_NUMBER, offsetNumber);
        }
	}
}

/*
 * Lets the user pick an integer between the adapter's minimum and maximum on a slider, and shows
 * the chosen value in a label that follows the thumb. The SeekBar's progress starts at zero, so
 * the view and SeekbarQuestionAdapter add or subtract the adapter's minimum whenever they convert
 * between progress and value. setQuestionAdapter and setShowMinMax store their setting and then
 * call updateViewParams, which sizes the bar, restores progress and waits for the first global
 * layout to place the label. Releasing the thumb stores the value in the adapter and posts an
 * AnswerEvent on the default EventBus. Every number shown goes through a SeekBarValueDelegate.
 */
package com.pelvonia.questionnaireview.questions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvonia.questionnaireview.R;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.questions.adapters.QuestionAdapter;
import com.pelvonia.questionnaireview.questions.adapters.SeekbarQuestionAdapter;

import org.greenrobot.eventbus.EventBus;

public class SeekBarQuestionView extends AbsQuestionView {

    /**
     * Receives the real answer value (minimum plus progress) or the minimum or maximum itself,
     * never raw progress, and returns the text to display for it.
     */
    public interface SeekBarValueDelegate {
        String getValue(int progress);
    }

    /**
     * Stays null until the typed setQuestionAdapter overload is called; until then
     * updateViewParams only runs the superclass part.
     */
    private SeekbarQuestionAdapter questionAdapter;
    private SeekBarValueDelegate seekBarValueDelegate;
    private SeekBar seekBar;
    private TextView valueTextView, minValueTextView, maxValueTextValue;
    /**
     * When false, the minimum and maximum labels are set to GONE on the next updateViewParams.
     */
    private boolean showMinMax = false;

    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags move the label here; progress set from code in updateViewParams is
            // handled by the one-shot layout listener instead.
            if (fromUser) {
                // Relocate the TextView when user drags the thumb around
                relocateTextOnThumb();

                // Set the text in TextView to correspond with that in SeekBar's thumb
                valueTextView.setText(seekBarValueDelegate.getValue(questionAdapter.getCurrentSeekBarValue(seekBar)));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress starts at zero, so the minimum is added back: with a minimum of 10 and
            // progress 3 the stored answer is 13. setCurrentValue also calls updateViewParams on
            // the adapter's view.
            questionAdapter.setCurrentValue(seekBar.getProgress() + questionAdapter.getMinValue());
            // Posted only when the thumb is released, so a drag produces one answer event rather
            // than one per step.
            EventBus.getDefault().post(new AnswerEvent(questionState.getQuestionId(), questionAdapter));
        }
    };

    public SeekBarQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SeekBarQuestionView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    @Override
    protected void init(AttributeSet attributeSet) {
        super.init(attributeSet);
        // The default formatter prints the integer as it is; setSeekBarValueDelegate replaces it.
        seekBarValueDelegate = new SeekBarValueDelegate() {
            @Override
            public String getValue(int progress) {
                return String.valueOf(progress);
            }
        };
    }

    /**
     * The new delegate only affects text written afterwards, so set it before setQuestionAdapter
     * or setShowMinMax for the minimum and maximum labels to use it.
     */
    public void setSeekBarValueDelegate(SeekBarValueDelegate seekBarValueDelegate) {
        this.seekBarValueDelegate = seekBarValueDelegate;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.seekbar_fragment;
    }

    @Override
    protected void assignViews() {
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        valueTextView = (TextView) findViewById(R.id.seek_bar_value);
        minValueTextView = (TextView) findViewById(R.id.minValue);
        maxValueTextValue = (TextView) findViewById(R.id.maxValue);
    }

    @Override
    public void updateViewParams() {
        super.updateViewParams();

        if (questionAdapter != null) {
            seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
            // The bar runs from 0 to max minus min: a 10 to 20 range gives progress 0 to 10.
            seekBar.setMax(questionAdapter.getMaxValue() - questionAdapter.getMinValue());

            // A null current value means no answer yet; progress is left as it is and the label
            // later shows "?".
            if (questionAdapter.getCurrentValue() != null) {
                seekBar.setProgress(questionAdapter.getCurrentValue() - questionAdapter.getMinValue());
            }

            if (showMinMax) {
                minValueTextView.setText(seekBarValueDelegate.getValue(questionAdapter.getMinValue()));
                maxValueTextValue.setText(seekBarValueDelegate.getValue(questionAdapter.getMaxValue()));
                minValueTextView.setVisibility(VISIBLE);
                maxValueTextValue.setVisibility(VISIBLE);
            } else {
                minValueTextView.setVisibility(GONE);
                maxValueTextValue.setVisibility(GONE);
            }


            // Relocate and set the text when view tree in ready
            // Necessary to initialize the first position of text
            final ViewTreeObserver observer = getViewTreeObserver();
            // The bar and label widths are zero before layout, so the label is placed once layout
            // has finished. The listener removes itself after one run so later layouts do not
            // reset the label. With progress 5 of 10, bar width 500, thumb offset 20 and label
            // width 40, the label's x is the bar's x plus 20 + 230 - 10 - 10.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    relocateTextOnThumb();

                    if (questionAdapter.getCurrentValue() != null) {
                        // Set the text in TextView to correspond with that in SeekBar's thumb
                        valueTextView.setText(seekBarValueDelegate.getValue(questionAdapter.getCurrentSeekBarValue(seekBar)));
                    } else {
                        valueTextView.setText("?");
                    }

                    // Remove when finished
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        }
    }

    /**
     * Relocate the TextView when the layout is created and every time SeekBar's thumb is dragged around
     */
    private void relocateTextOnThumb() {
        // Get SeekBar's percent
        double percent = (double) seekBar.getProgress() / seekBar.getMax();

        // Get offset for the next x-position wanted
        int offset = seekBar.getThumbOffset();

        // Get SeekBar's width
        int seekWidth = seekBar.getWidth();

        // Get new x-position
        int val = (int) Math.round(percent * (seekWidth - 2 * offset));

        // Get TextView's width
        int labelWidth = valueTextView.getWidth();

        // Center it
        valueTextView.setX(offset + seekBar.getX() + val
                - Math.round(percent * offset)
                - Math.round(percent * labelWidth / 2));

    }

    /**
     * Only forwards to the superclass and does not set this view's adapter field, so the slider is
     * configured only through the typed overload below.
     */
    @Override
    @Deprecated
    public void setQuestionAdapter(QuestionAdapter questionAdapter) {
        super.setQuestionAdapter(questionAdapter);
    }

    /**
     * A SeekbarQuestionAdapter argument picks this overload at compile time; the call redraws the
     * view at once.
     */
    public void setQuestionAdapter(SeekbarQuestionAdapter questionAdapter) {
        this.questionAdapter = questionAdapter;

        updateViewParams();
    }

    public void setShowMinMax(boolean showMinMax) {
        this.showMinMax = showMinMax;

        updateViewParams();
    }
}

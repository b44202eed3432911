/*
 * Stores an integer range and an optional current answer for the slider question view. Each setter
 * stores its value and then calls updateViewParams on the stored view, so the slider redraws at
 * once. A null current value means the question is unanswered. Parcelling writes the minimum, the
 * maximum and then the current value with writeValue, so a null answer survives the round trip.
 * The positional list methods are inert.
 */
package com.pelvonia.questionnaireview.questions.adapters;

import android.os.Parcel;
import android.widget.SeekBar;

import com.pelvonia.questionnaireview.questions.AbsQuestionView;
import com.pelvonia.questionnaireview.questions.SeekBarQuestionView;

public class SeekbarQuestionAdapter implements QuestionAdapter {

    private SeekBarQuestionView questionView;
    private int minValue, maxValue;
    private Integer currentValue;

    public SeekbarQuestionAdapter(SeekBarQuestionView questionView, int minValue, int maxValue, Integer currentValue) {
        this.questionView = questionView;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentValue;
    }

    /**
     * Turns the bar's progress, which starts at zero, into an answer value: with a minimum of 10
     * and progress 3 the result is 13.
     */
    public Integer getCurrentSeekBarValue(SeekBar seekBar) {
        return (minValue + seekBar.getProgress());
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;

        // Every setter reaches the stored view, so the adapter needs a view reference when its
        // setters are called.
        questionView.updateViewParams();
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;

        questionView.updateViewParams();
    }

    public Integer getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;

        questionView.updateViewParams();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Min, max and the current value are written, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.minValue);
        dest.writeInt(this.maxValue);
        // writeValue records the null case, which writeInt could not, so an unanswered state is
        // restored as null.
        dest.writeValue(this.currentValue);
    }

    @Deprecated
    @Override
    public int getCount() {
        return 0;
    }

    @Deprecated
    @Override
    public String getTitle(int position) {
        return null;
    }

    @Deprecated
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Deprecated
    @Override
    public boolean isSelected(int position) {
        return false;
    }

    @Deprecated
    @Override
    public void onItemChanged(int position, boolean selected) {
    }

    @Deprecated
    @Override
    public AbsQuestionView getQuestion() {
        return null;
    }

    /**
     * Reads the minimum, the maximum and the nullable current value in write order. The view is
     * not in the parcel, so a restored adapter holds no view reference.
     */
    private SeekbarQuestionAdapter(Parcel in) {
        this.minValue = in.readInt();
        this.maxValue = in.readInt();
        this.currentValue = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<SeekbarQuestionAdapter> CREATOR = new Creator<SeekbarQuestionAdapter>() {
        @Override
        public SeekbarQuestionAdapter createFromParcel(Parcel source) {
            return new SeekbarQuestionAdapter(source);
        }

        @Override
        public SeekbarQuestionAdapter[] newArray(int size) {
            return new SeekbarQuestionAdapter[size];
        }
    };
}

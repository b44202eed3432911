/*
 * Holds a free-text answer for a question view, together with optional validation settings: a
 * regular expression and an inclusive numeric range. isNumberInRange accepts any input when no
 * range is set, and rejects input that does not parse as a double. The positional list methods do
 * nothing useful, apart from getQuestion returning the view, and text changes go through the
 * String overload of onItemChanged. Only the text is parcelled, so a restored adapter has no
 * regex, no range and no view.
 */
package com.pelvonia.questionnaireview.questions.adapters;

import android.os.Parcel;
import android.util.Pair;

import com.pelvonia.questionnaireview.questions.AbsQuestionView;

public class SimpleTextAdapter<T extends AbsQuestionView> implements QuestionAdapter {

    private T questionView;
    private String text;

    /**
     * first is the inclusive lower bound and second the inclusive upper bound; null means no range
     * check.
     */
    private Pair<Double, Double> validNumberRange;
    /**
     * Only stored and returned here; this class does not match text against it.
     */
    private String regex;

    public SimpleTextAdapter(T questionView, String text) {
        this.text = text;
        this.questionView = questionView;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public Pair<Double, Double> getValidNumberRange() {
        return validNumberRange;
    }

    public void setValidNumberRange(Pair<Double, Double> validNumberRange) {
        this.validNumberRange = validNumberRange;
    }

    public boolean isNumberInRange(String number) {
        if (getValidNumberRange() != null) {
            try {
                double thisNumber = Double.parseDouble(number);
                // Both bounds are inclusive. With a range of (1, 10), "10" passes and "10.5"
                // fails. Text such as "abc", or null, throws while parsing and returns false
                // through the catch.
                if (thisNumber >= getValidNumberRange().first && thisNumber <= getValidNumberRange().second)
                {
                    return true;
                }
                else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        } else {
            return true;
        }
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

    /**
     * The String overload replaces the stored answer text; the positional version above ignores
     * its arguments.
     */
    public void onItemChanged(String text) {
        this.text = text;
    }

    public String getSelectedText() {
        return text;
    }

    @Deprecated
    @Override
    public AbsQuestionView getQuestion() {
        return questionView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the text is written, so the regex, range and view are not carried across a parcel.
        dest.writeString(this.text);
    }

    protected SimpleTextAdapter(Parcel in) {
        this.text = in.readString();
    }

    public static final Creator<SimpleTextAdapter> CREATOR = new Creator<SimpleTextAdapter>() {
        @Override
        public SimpleTextAdapter createFromParcel(Parcel source) {
            return new SimpleTextAdapter(source);
        }

        @Override
        public SimpleTextAdapter[] newArray(int size) {
            return new SimpleTextAdapter[size];
        }
    };
}

/*
 * Adds a focus index and a list of sticky answer positions to the base choice adapter for
 * list-style questions. Parcelling writes the base class fields first, then the focus index, then
 * the sticky list, and the Parcel constructor reads them back in that order. A null sticky list
 * means no position is sticky.
 */
package com.pelvonia.questionnaireview.questions.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvonia.questionnaireview.questions.AbsQuestionView;

import java.util.List;

public class ListQuestionAdapter extends SimpleQuestionAdapter {

    private int focusIndex;
    private List<Integer> stickyAnswers;

    public ListQuestionAdapter(AbsQuestionView questionView, List answers, int maxSelectableAnswers, int focusIndex, List<Integer> stickyAnswers) {
        super(questionView, answers, maxSelectableAnswers);
        this.focusIndex = focusIndex;
        this.stickyAnswers = stickyAnswers;
    }

    /**
     * switchPosition is the base class's protected field. It is set after the delegated
     * constructor has left it at -1, so it marks the exclusive answer.
     */
    public ListQuestionAdapter(AbsQuestionView questionView, List answers, int maxSelectableAnswers, int focusIndex, List<Integer> stickyAnswers, int switchPosition) {
        this(questionView, answers, maxSelectableAnswers, focusIndex, stickyAnswers);
        this.switchPosition = switchPosition;
    }

    /**
     * Reads the same layout that writeToParcel produces, base class fields first.
     */
    protected ListQuestionAdapter(Parcel in) {
        super(in);
        this.focusIndex = in.readInt();
        // Reads into a new ArrayList, using Integer's class loader for the boxed elements.
        this.stickyAnswers = in.readArrayList(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(focusIndex);
        dest.writeList(stickyAnswers);
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    public void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
    }

    public List<Integer> getStickyAnswers() {
        return stickyAnswers;
    }

    public void setStickyAnswers(List<Integer> stickyAnswers) {
        this.stickyAnswers = stickyAnswers;
    }

    public boolean isSticky(int position){
        // The int position is boxed, so contains compares by value: with sticky answers [0, 3],
        // position 3 is sticky and 2 is not.
        return stickyAnswers == null ? false : stickyAnswers.contains(position);
    }

    public static final Parcelable.Creator<ListQuestionAdapter> CREATOR = new Parcelable.Creator<ListQuestionAdapter>() {
        @Override
        public ListQuestionAdapter createFromParcel(Parcel source) {
            return new ListQuestionAdapter(source);
        }

        @Override
        public ListQuestionAdapter[] newArray(int size) {
            return new ListQuestionAdapter[size];
        }
    };
}

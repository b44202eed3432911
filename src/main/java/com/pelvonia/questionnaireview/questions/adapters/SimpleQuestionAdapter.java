/*
 * Models a choice question over string answers, with the selected positions held in a list.
 * maxSelectableAnswers caps how many can be selected, and a value of 1 makes selecting an answer
 * replace the previous one. A non-negative switchPosition marks an exclusive answer: selecting it
 * clears the others, and while it is selected only it is enabled. Parcelling writes the answers,
 * the given answers, the cap and the switch position, and the Parcel constructor reads them in
 * that order. The view is not part of the parcel.
 */
package com.pelvonia.questionnaireview.questions.adapters;

import android.os.Parcel;

import com.pelvonia.questionnaireview.questions.AbsQuestionView;

import java.util.ArrayList;
import java.util.List;

public class SimpleQuestionAdapter<T extends AbsQuestionView> implements QuestionAdapter {
    protected List<String> answers;
    private List<Integer> givenAnswers;
    /**
     * -1 means there is no exclusive answer.
     */
    protected int switchPosition = -1;
    private int maxSelectableAnswers;

    private T questionView;

    /**
     * Must read in writeToParcel's order: answers, given answers, max selectable, switch position.
     */
    SimpleQuestionAdapter(Parcel in) {
        // Field order must match writeToParcel exactly, since a Parcel has no field names.
        answers = in.createStringArrayList();
        this.givenAnswers = new ArrayList<>();
        in.readList(this.givenAnswers, Integer.class.getClassLoader());
        this.maxSelectableAnswers = in.readInt();
        this.switchPosition = in.readInt();
    }

    public SimpleQuestionAdapter(T questionView, List<String> answers, int maxSelectableAnswers) {
        this.questionView = questionView;
        this.answers = answers;
        this.givenAnswers = new ArrayList<>();
        this.maxSelectableAnswers = maxSelectableAnswers;
    }

    public SimpleQuestionAdapter(T questionView, List answers, int maxSelectableAnswers, int switchPosition) {
        this(questionView, answers, maxSelectableAnswers);
        this.switchPosition = switchPosition;
    }

    @Override
    public int getCount() {
        return answers.size();
    }

    @Override
    public String getTitle(int position) {
        return answers.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // With the switch answer selected, only it stays enabled, so the user can untick it but
        // choose nothing else.
        if (switchPosition >= 0 && isSelected(switchPosition)) {
            return position == switchPosition;
        } else {
            // Single choice leaves every answer enabled because a new pick replaces the old one.
            // Otherwise, with a cap of 3 and answers [0, 1, 2] given, position 1 stays enabled so
            // it can be unticked, while position 4 is disabled.
            return maxSelectableAnswers == 1
                    || isSelected(position)
                    || givenAnswers.size() < maxSelectableAnswers;
        }
    }

    public int getAnswerIndex(String answerTitle) {
        return answers.indexOf(answerTitle);
    }

    @Override
    public boolean isSelected(int position) {
        return givenAnswers.contains(position);
    }

    @Override
    public void onItemChanged(int position, boolean selected) {
        // Selecting or deselecting the switch answer, or any answer in single choice, clears the
        // list first: with switch 5 and [1, 2] given, selecting 5 leaves [5].
        if (maxSelectableAnswers == 1 || position == switchPosition) {
            givenAnswers.clear();
        }
        else if (givenAnswers.contains(position)) {
            // The cast to Object makes remove delete the matching value rather than the element at
            // that index. Removing before adding keeps a repeated selection from creating a
            // duplicate.
            givenAnswers.remove((Object) position);
        }
        if (selected) {
            givenAnswers.add(position);
        }
    }

    @Override
    public T getQuestion() {
        return questionView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.answers);
        dest.writeList(this.givenAnswers);
        dest.writeInt(this.maxSelectableAnswers);
        dest.writeInt(this.switchPosition);
    }

    public List<Integer> getGivenAnswers() {
        return this.givenAnswers;
    }

    public void setGivenAnswers(List<Integer> answers) {
        this.givenAnswers = answers;
    }

    public static final Creator<SimpleQuestionAdapter> CREATOR = new Creator<SimpleQuestionAdapter>() {
        @Override
        public SimpleQuestionAdapter createFromParcel(Parcel source) {
            // A restored adapter has no question view, since the view is not parcelled.
            return new SimpleQuestionAdapter(source);
        }

        @Override
        public SimpleQuestionAdapter[] newArray(int size) {
            return new SimpleQuestionAdapter[size];
        }
    };
}

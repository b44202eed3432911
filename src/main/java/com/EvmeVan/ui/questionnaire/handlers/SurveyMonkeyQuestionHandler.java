/*
 * Keeps one SurveyMonkey answer as a string and copies it between that string and the question
 * view's adapter. fillData sets the view, and initData pushes the held value into the adapter;
 * setAnswer reads the adapter back into the value and then notifies the answer poster. For choice
 * questions both directions go through choiceIds, so an adapter position and a choice id are
 * linked only by their place in answerToId's iteration order. Parcelling carries the value and the
 * id map but not the view.
 */
package com.EvmeVan.ui.questionnaire.handlers;

import android.os.Parcel;
import android.text.TextUtils;

import com.pelvonia.questionnaireview.questions.AbsQuestionView;
import com.pelvonia.questionnaireview.questions.adapters.DateQuestionAdapter;
import com.pelvonia.questionnaireview.questions.adapters.QuestionAdapter;
import com.pelvonia.questionnaireview.questions.adapters.SimpleQuestionAdapter;
import com.pelvonia.questionnaireview.questions.adapters.SimpleTextAdapter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A SurveyMonkey question. The answer is its text, or for choice questions the chosen choice ids
 * joined by '^', as in SurveyMonkey's responses.
 */
public class SurveyMonkeyQuestionHandler extends AbsFormQuestionHandler {

    /**
     * Choice text to choice id, in the order the question lists the choices.
     */
    private Map<String, Integer> answerToId = new TreeMap<>();

    public SurveyMonkeyQuestionHandler(AbsQuestionView questionView) {
        super(questionView);
    }

    /**
     * Replaces the map outright, so positions then follow the given map's iteration order.
     */
    public void setAnswerToId(Map<String, Integer> answerToId) {
        this.answerToId = answerToId;
    }

    /**
     * Shows the held answer on the question.
     */
    @Override
    public void initData() {
        // Without a view there is nothing to fill; without a held value the adapter is left as it
        // is.
        if (questionView == null || selectedValue == null) {
            return;
        }
        QuestionAdapter adapter = questionView.getQuestionAdapter();
        if (adapter instanceof SimpleQuestionAdapter) {
            List<String> ids = choiceIds();
            List<Integer> givenAnswers = new ArrayList<>();
            // Each '^'-separated id becomes its position in choiceIds, and ids no longer among the
            // choices are dropped: with ids ["12", "15", "20"], the value "15^20" gives positions
            // [1, 2].
            for (String id : selectedValue.split("\\^")) {
                if (ids.contains(id)) {
                    givenAnswers.add(ids.indexOf(id));
                }
            }
            ((SimpleQuestionAdapter) adapter).setGivenAnswers(givenAnswers);
        } else if (adapter instanceof SimpleTextAdapter) {
            ((SimpleTextAdapter) adapter).onItemChanged(selectedValue);
        } else if (adapter instanceof DateQuestionAdapter) {
            DateQuestionAdapter dateAdapter = (DateQuestionAdapter) adapter;
            try {
                dateAdapter.getCalendar().setTime(dateAdapter.getDateFormat().parse(selectedValue));
            } catch (ParseException e) {
                // A date in another form leaves the adapter's default date.
            }
        }
        questionView.updateViewParams();
    }

    @Override
    public void fillData(AbsQuestionView view) {
        // Must be set before initData, which returns early while questionView is null.
        questionView = view;
        initData();
    }

    @Override
    public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
        QuestionAdapter adapter = answerEvent.getQuestionAdapter();
        if (adapter instanceof SimpleQuestionAdapter) {
            List<String> ids = choiceIds();
            List<String> chosen = new ArrayList<>();
            for (Integer position : ((SimpleQuestionAdapter<?>) adapter).getGivenAnswers()) {
                // Positions map back to ids the same way: positions [0, 2] over ["12", "15", "20"]
                // give "12^20".
                chosen.add(ids.get(position));
            }
            selectedValue = TextUtils.join("^", chosen);
        } else if (adapter instanceof SimpleTextAdapter) {
            selectedValue = ((SimpleTextAdapter) adapter).getSelectedText();
        } else if (adapter instanceof DateQuestionAdapter) {
            selectedValue = ((DateQuestionAdapter) adapter).getFormattedDate();
        }
        // Reached for every adapter type; for an adapter matching none of the three, selectedValue
        // keeps its old value.
        getAnswerPoster().onAnswerUpdated(answerEvent);
    }

    /**
     * Answers are not kept on the device.
     */
    @Override
    public void save() {
    }

    private List<String> choiceIds() {
        List<String> ids = new ArrayList<>();
        for (Integer id : answerToId.values()) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these back in this order, so both sides must change
        // together.
        dest.writeString(selectedValue);
        dest.writeMap(answerToId);
    }

    protected SurveyMonkeyQuestionHandler(Parcel in) {
        // No view is parcelled; fillData supplies one before initData can do anything.
        super(null);
        selectedValue = in.readString();
        // Fills the TreeMap made by the field initializer, which has run by this point.
        in.readMap(answerToId, Integer.class.getClassLoader());
    }

    public static final Creator<SurveyMonkeyQuestionHandler> CREATOR = new Creator<SurveyMonkeyQuestionHandler>() {
        @Override
        public SurveyMonkeyQuestionHandler createFromParcel(Parcel source) {
            return new SurveyMonkeyQuestionHandler(source);
        }

        @Override
        public SurveyMonkeyQuestionHandler[] newArray(int size) {
            return new SurveyMonkeyQuestionHandler[size];
        }
    };
}

/*
 * Inflates the demo layout and then builds sample data in local lists: three lists of answer
 * strings and one list of integers. The method annotated with the EventBus @Subscribe marker takes
 * AbsQuestionView.AnswerEvent objects as its event type.
 */
package com.pelvonia.questionnaireview;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelvonia.questionnaireview.questions.AbsQuestionView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class DemoActivity extends AppCompatActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        // The first sample holds three short strings in insertion order.
        List<String> answers = new ArrayList<>();
        answers.add("dana");
        answers.add("ruth");
        answers.add("mills");


        List<String> secondAnswers = new ArrayList<>();
                secondAnswers.add("apple");
        secondAnswers.add("orange");
        secondAnswers.add("watermelon");
        secondAnswers.add("melon");

        // Twenty entries that cycle through the same four strings five times, so the list is long
        // enough to scroll and holds duplicate titles.
        List<String> thirdAnswers = new ArrayList<>();
        thirdAnswers.add("iPhone");
        thirdAnswers.add("Android");
        thirdAnswers.add("Windows Phone");
        thirdAnswers.add("BlackBerry");
        thirdAnswers.add("iPhone");
        thirdAnswers.add("Android");
        thirdAnswers.add("Windows Phone");
        thirdAnswers.add("BlackBerry");
        thirdAnswers.add("iPhone");
        thirdAnswers.add("Android");
        thirdAnswers.add("Windows Phone");
        thirdAnswers.add("BlackBerry");
        thirdAnswers.add("iPhone");
        thirdAnswers.add("Android");
        thirdAnswers.add("Windows Phone");
        thirdAnswers.add("BlackBerry");
        thirdAnswers.add("iPhone");
        thirdAnswers.add("Android");
        thirdAnswers.add("Windows Phone");
        thirdAnswers.add("BlackBerry");
        // Holds the single integer 2, an index rather than a title.
        List<Integer> stickyAnswers = new ArrayList<>();
        stickyAnswers.add(2);
    }

    @Subscribe
    public void onAnswerEvent(AbsQuestionView.AnswerEvent answerEvent) {
    }


}

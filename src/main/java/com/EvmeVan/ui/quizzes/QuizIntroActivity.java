/*
 * Shows an intro for the quiz passed under QuizActivity.EXTRA_QUIZ, with its question count and a
 * total duration. startQuiz then launches QuizActivity with the same quiz and closes this screen.
 */
package com.EvmeVan.ui.quizzes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionMeta;
import com.EvmeVan.db.content.Quiz;

import java.util.List;

public class QuizIntroActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quiz_intro);

        getActionBar().setTitle("");

        Quiz quiz = getIntent().getParcelableExtra(QuizActivity.EXTRA_QUIZ);

        List<Question> questions = quiz.questions.getAll();

        int totalTime = 0;
        for (Question question : questions) {
            // Adds up each question's duration from its QuestionMeta.
            totalTime += QuestionMeta.get(question).duration.getValue();
        }

        // Integer division drops the remainder, so a total of 150 is shown as 2.
        totalTime /= 60;

        TextView quiz_body_test = (TextView) findViewById(R.id.quiz_body);
        quiz_body_test.setText(getString(R.string.quiz_intro_body, questions.size(), totalTime));
    }
    /**
     * The single View parameter is the signature Android needs for an onClick handler declared in
     * a layout.
     */
    public void startQuiz(View view) {
        Quiz quiz = getIntent().getParcelableExtra(QuizActivity.EXTRA_QUIZ);
        Intent i = new Intent(this, QuizActivity.class);
        i.putExtra(QuizActivity.EXTRA_QUIZ, quiz);

        startActivity(i);
        finish();
    }
}

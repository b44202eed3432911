package com.EvmeVan.ui.practice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.flashcard.FlashcardsActivity;
import com.EvmeVan.ui.view.ContactUsDialog;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Review section activity containing all the questions in a review activity.
 * Will extend the PracticeQuestionActivity and add the specifics related to review.
 *
 */
public class PracticeReviewActivity extends PracticeQuestionsActivity {

    /**
     * Holds the indexes of the questions reviewed in this review
     */
    private HashSet<Integer> questionsReviewedIndexes = new HashSet<>();

    /**
     * ActionBar menu buttons handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home ends the review through quitPractice, which returns the reviewed count to the
        // caller.
        boolean success = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                sendDoneButtonEvents();
                quitPractice();
                break;
            case R.id.report:
                reportButtonClick();
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * Shows the report button in the action bar menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        actionBarMenu.findItem(R.id.report).setVisible(true);
        Util.setTint(actionBarMenu.findItem(R.id.report).getIcon(), Color.WHITE);

        return true;
    }

    protected void sendDoneButtonEvents() {
        new AnalyticsEvent("Debrief").set("Button Type", "Done").send();
    }

    /**
     * Get invoked when report button is clicked.
     * Bring up contact us dialog to report a question mistake.
     */
    public void reportButtonClick() {
        new AnalyticsEvent("Report Content").set("Action", "Question Flag", false).send();
        HashMap<String, String> payloadExtraDetails = new HashMap<>();
        // Attempts and questions share indexes because loadQuestions builds the question list from
        // the attempts in order, so questionIndex picks the attempt of the displayed question.
        Attempt attempt = attempts.get(questionIndex);
        payloadExtraDetails.put("Question ID", attempt.question.getId());
        payloadExtraDetails.put("Question uuid", attempt.question_uuid.getValue());
        QuestionSet questionSet = attempt.question_set.get();
        // An attempt without a question set is reported without a lesson name; the section is read
        // without a null check.
        if (questionSet != null) {
            payloadExtraDetails.put("Lesson name", questionSet.lesson.get().title.getValue());
        }
        payloadExtraDetails.put("Section name", attempt.section.get().title.getValue());
        String reportInfo = getString(R.string.test_name);
        ContactUsDialog.ContactUsDetails contactUsDetails = new ContactUsDialog.ContactUsDetails(
                getResources().getString(R.string.report_title),
                R.drawable.ic_flag,
                getString(R.string.report),
                getString(R.string.email_report_title_question),
                getString(R.string.report_email_back_body_question, ((User) User.singleton.get()).first_name.getValue(), reportInfo),
                getString(R.string.report_email_feedback_title_question),
                payloadExtraDetails);

        ContactUsDialog.newInstance(contactUsDetails, "Question Post").show(getSupportFragmentManager(), "contact us");
    }

    /**
     * Loads the questions from the attempts of the reviewed session.
     */
    @Override
    protected ArrayList<Question> loadQuestions() {
        String sourceSessionUuid = getIntent().getStringExtra("extra_session_uuid");
        // Attempts are loaded here, which is why createAttempts does nothing; other methods index
        // attempts and questions with the same i.
        attempts = Attempt.table.getBy(Attempt.properties.source_session_uuid, sourceSessionUuid);
        ArrayList<Question> questions = new ArrayList<>();

        for (Attempt attempt : attempts) {
            questions.add(attempt.question.get());
        }

        return questions;
    }

    @Override
    protected void initPassage(List<Question> questions) {
        super.initPassage(questions);

        // In review every passage starts closed.
        for (int i = 0; i < isPassageOpen.length; i++) {
            isPassageOpen[i] = false;
        }
    }

    /**
     * The Review will be fully loaded with all the questions so that the user can maneuver the questions
     * in any direction.
     */
    @Override
    protected void initLoader() {
        // No loading phase: the container is fully shown at once and the countdown is hidden.
        findViewById(R.id.practice_container).setAlpha(1.0f);
        findViewById(R.id.countdown).setVisibility(View.GONE);
    }

    @Override
    protected void updateSelections(final Attempt attempt, QuestionView questionView) {
        // Do nothing, by default the selistions from attempt will be used by questionView
    }

    @Override
    protected void initSelectInPassage() {
        // do nothing, by default the reviewed attempt data will be used to set the highlighted section
    }

    /**
     * In the the Review we want to show any answerbank that was used and which answers were selected.
     */
    @Override
    protected void initAnswersBanks() {
        super.initAnswersBanks();

        // Colors where correct answers in blanks should be colored
        for (int i = 0; i < questionViews.size(); i++) {
            if (isAnswersBank(i)) {
                List<Choice> choicesListInQuestion = choicesArrays.get(i);
                // Holds the answers stored on the attempt, used below to mark wrong selections.
                List<Choice> correctAnsweredInQuestions = attempts.get(i).answers.getAll();

                // Ids of the possible blanks
                int[] blankAnswersBanksIds = new int[] {R.id.blank1_answers, R.id.blank2_answers, R.id.blank3_answers};

                // Go over all possible blanks
                for (int blankAnswersId : blankAnswersBanksIds) {
                    // Each answer view's tag is compared against choice ids.
                    LinearLayout blankAnswers = (LinearLayout) questionContainerViews.get(i).findViewById(blankAnswersId);

                    // Go over all answer in the blank
                    for (int j = 1; j < blankAnswers.getChildCount(); j++) {
                        // Disable options
                        blankAnswers.getChildAt(j).setClickable(false);

                        // Color correct options answer
                        for (Choice choice : choicesListInQuestion) {
                            // Children start at index 1, so child 0 of each blank is never
                            // disabled or colored. Correct choices turn green.
                            if (choice.getIdValue().equals(blankAnswers.getChildAt(j).getTag()) &&
                                    choice.is_correct.getValue()) {
                                ((TextView) blankAnswers.getChildAt(j).findViewById(R.id.answer_text)).setTextColor(getResources().getColor(R.color.green));
                            }
                        }

                        // Color in red wrong answers that were selected
                        for (Choice correctAnswer : correctAnsweredInQuestions) {
                            // Selected choices that are not correct turn red; a choice is never
                            // both, so the two loops do not overwrite each other.
                            if (correctAnswer.getIdValue().equals(blankAnswers.getChildAt(j).getTag()) &&
                                    !correctAnswer.is_correct.getValue()) {
                                ((TextView) blankAnswers.getChildAt(j).findViewById(R.id.answer_text)).setTextColor(getResources().getColor(R.color.red));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Periodic table in the review is not used.
     */
    @Override
    protected void initPeriodicTable() {

    }

    @Override
    protected void finishAttempt(Attempt attempt) {

    }

    /**
     * Numeric entry is not used in review.
     */
    @Override
    protected void initNumericEntry() {

    }

    /**
     * Each question contains the duration when it was practiced.
     */
    @Override
    protected void showTotalDuration(Menu menu) {
        // Set the duration of the current question's attempt
        int totalDuration = attempts.get(questionIndex).duration.getValue();
        String duration = "";
        // The value is split as value / 60 and value % 60, each padded to two digits: 125 gives
        // "02:05", and 6000 gives "100:00".
        String strHour = String.format("%02d", totalDuration / 60);
        String strSeconds = String.format("%02d", totalDuration % 60);
        duration += strHour + ":" + strSeconds;
        actionBarMenu.findItem(R.id.practice_duration).setTitle(duration);
    }

    /**
     * Calculator is not used in review
     */
    @Override
    protected void updateCalculator() {

    }

    /**
     * No bottom navigation in review.
     */
    @Override
    protected void initBottomNavigation() {
        // No bottom navigation
    }

    /**
     * Initializes a question views with the provided questions and their attempt data.
     */
    @Override
    protected void initQuestionViews(List<Question> questions) {
        for (int i = 0; i < questions.size(); i++) {
            // Each view is paired with the attempt of the same index, so the review view shows
            // that attempt's data.
            QuestionView questionView = new QuestionReviewView(questions.get(i), attempts.get(i));
            questionView.setQuestionJsInterface(new QuestionViewJsInterface(i));
            questionViews.add(questionView);
        }
    }

    @Override
    protected boolean isPracticeCanSwipe() {
        return true;
    }

    @Override
    public void finishPractice() {
        quitPractice();
    }

    @Override
    protected boolean isCanEliminate() {
        return false;
    }

    @Override
    protected void initQuestionIndicator() {
        super.initQuestionIndicator();
        final PracticeProgressBar viewToRemove = (PracticeProgressBar) findViewById(R.id.questions_progress);
        // Set after the super call so the debrief drawable and colors replace the practice ones;
        // attempts must already be loaded.
        viewToRemove.setDebrief(attempts);
    }

    @Override
    protected void setNextQuestion(int index) {
        super.setNextQuestion(index);
        // A set, so revisiting a question counts it once in num_questions_reviewed.
        questionsReviewedIndexes.add(questionIndex);

        Boolean isCorrect = attempts.get(questionIndex).is_correct.getValue();
        // A null is_correct sends no event here. The event fires every time a wrong question is
        // shown, including revisits.
        if (isCorrect != null && !isCorrect) {
            // Send event indicating we reviewed a wrong question
            sendErrorEvent();
        }
    }

    protected void sendErrorEvent() {
        new AnalyticsEvent("Review Question wrong answer").send();
    }

    /**
     * Ends the review and returns the number of reviewed questions.
     */
    @Override
    protected void quitPractice() {
        // The finished flag is set before the result is returned and the activity closes.
        isPracticeFinished = true;
        Intent result = new Intent();
        result.putExtra("num_questions_reviewed", questionsReviewedIndexes.size());
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Sets actionbar title to done.
     */
    @Override
    protected void initTopBar() {
        getActionBar().setTitle(getResources().getString(R.string.done));
    }

    @Override
    protected void createAttempts(List<Question> questions) {
        // Do nothing, the attempts are loaded by loadQuestions
    }

    /**
     * Java Script interface to receive events from the WebView containing the Question.
     */
    public class QuestionViewJsInterface extends QuestionJsInterface {

        /**
         * The answer callbacks below are empty, so the question page cannot change answers or
         * eliminations during review; only goToFlashcards acts.
         */
        public QuestionViewJsInterface(int questionIndex) {
            super(questionIndex);
        }

        @Override
        public void startSwipeAnswer() {
        }

        @Override
        public void endSwipeAnswer() {
        }

        @Override
        public void selectAnswer(String answerId) {
        }

        @Override
        public void eliminateAnswer(String answerId) {
        }

        @Override
        public void reinstateAnswer(String answer) {
        }

        @Override
        public void startLongPress() {
        }

        @Override
        public void endLongPress() {
        }

        /**
         * Open flashcard activity in order to review the flashcard related to this question.
         */
        @Override
        public void goToFlashcards() {
            Intent intent = new Intent(PracticeReviewActivity.this, FlashcardsActivity.class);

            // Pass the ids of the question's flashcards
            List<String> flashcardIds = attempts.get(index).question.get().flashcards.getIds();
            // Copied into an ArrayList so it can be passed as a Serializable extra.
            intent.putExtra("extra_flashcard_ids", new ArrayList<>(flashcardIds));
            startActivity(intent);
        }
    }
}

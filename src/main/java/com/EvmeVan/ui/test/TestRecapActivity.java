/*
 * Shows the recap after a test, reusing the practice recap and changing its button text, header,
 * points, timing statistics, analytics and redo behaviour. Points come from a "finished test"
 * event the first time one is audited, and from a "test redone" event after that. Redo restarts
 * the test with the same questions, and a result from the review screen adds points for each
 * reviewed question.
 */
package com.EvmeVan.ui.test;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.QuestionMeta;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.practice.PracticeRecapActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class TestRecapActivity extends PracticeRecapActivity {

    @Override
    protected void initButtons(){
        redoButton.setText(getString(R.string.redo_test));
    }

    @Override
    protected int showSessionPointsAnimations(ArrayList<PointsEvent> eventsToSet, ArrayList<String> eventCreators, int startDelay) {
        // Uses the first event row of each type; the audit check decides whether this test finish
        // was already rewarded.
        PointsEvent pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event, PointsEvent.PointsEvents.FINISHED_TEST.ordinal()).get(0);
        if(PointsAudit.table.getBy(pointsEvent).size() == 0) {
            eventsToSet.add(pointsEvent);
            // The first finish is credited to the current user's uuid, while the redo event gets a
            // null creator.
            eventCreators.add(User.singleton.get().uuid.getValue());
            showCurrentPointsAnimation(getString(R.string.finished_test), pointsEvent.points.getValue(), startDelay);
        } else {
            PointsEvent pointsEventReRun = PointsEvent.table.getBy(PointsEvent.properties.event, PointsEvent.PointsEvents.TEST_REDONE.ordinal()).get(0);
            eventsToSet.add(pointsEventReRun);
            eventCreators.add(null);
            showCurrentPointsAnimation(getString(R.string.test_redone), pointsEventReRun.points.getValue(), startDelay);
        }
        // Adds 2000 to the delay so the next animation starts after this one.
        startDelay += 2000;
        return startDelay;
    }

    @Override
    protected void initRecapHeader() {
        headerSection.setVisibility(View.VISIBLE);
        recapHeader.setText(getString(R.string.test_finished));
    }

    @Override
    public Intent getPracticeReviewIntent(){
        return new Intent(this, TestReviewActivity.class);
    }

    @Override
    protected void initDetails() {
        super.initDetails();
        initTestTimes();
    }

    protected void initTestTimes(){
        // Marks the statistics section to be shown and sums the expected durations from question
        // metadata and the user's own attempt durations.
        toShowStatisticsSection = true;
        testTimeSection.setVisibility(View.VISIBLE);
        testUserTimeSection.setVisibility(View.VISIBLE);
        int timeSum = 0;
        int userTimeSum = 0;
        for(Attempt attempt: attempts){
            timeSum += QuestionMeta.get(attempt).duration.getValue();
            userTimeSum += attempt.duration.getValue();
        }
        // Splits the sum into whole minutes and a zero-padded remainder, so 125 shows as "2:05".
        String time = timeSum / 60 + ":" + String.format(Locale.US,"%02d",timeSum % 60);
        testTime.setText(time + " " + getResources().getString(R.string.minute));
        time = userTimeSum / 60 + ":" + String.format(Locale.US,"%02d",userTimeSum % 60);
        testUserTime.setText(time + " " + getResources().getString(R.string.minute));
    }

    @Override
    protected void sendEvents(){
        int solvedCount = 0;
        for(Attempt attempt: attempts){
            if(attempt.is_answered.getValue()){
                solvedCount += 1;
            }
        }
        // The share of answered attempts, formatted with up to two decimals in US style; 7 of 9
        // gives "0.78".
        double percentage = (double) (solvedCount) / (double) (attempts.size());
        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        String fPercentage = format.format(percentage);
        new AnalyticsEvent("Test Stats").set("% Solved", fPercentage).send();
    }

    @Override
    public void redoPractice(){
        Intent intent = new Intent(this, TestActivity.class);
        // Collects each attempt's question id in attempt order, so the redo uses the same set of
        // questions.
        ArrayList<String> attemptQuestionIds = new ArrayList<>();
        for(Attempt attempt: attempts){
            attemptQuestionIds.add(attempt.question.getId());
        }
        intent.putExtra("question_ids", attemptQuestionIds);
        startActivity(intent);
        // Closes the recap so going back from the new test does not return to the old result.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // For the review result, one reviewed-question points event is added per question; 3
        // reviewed gives an array of three identical events.
        if(requestCode == 100 && resultCode == RESULT_OK){
            int questionsReviewed = data.getIntExtra("num_questions_reviewed", 0);
            if(questionsReviewed > 0){
                PointsEvent.PointsEvents[] pointsEvents = new PointsEvent.PointsEvents[questionsReviewed];
                for(int i = 0; i < questionsReviewed; i++){
                    pointsEvents[i] = PointsEvent.PointsEvents.QUESTIONS_REVIEWED;
                }
                PointsSystem.getInstance().addPointsEvents(pointsEvents, null);
                updateUserPoints(true);
                Toast.makeText(this, getString(R.string.extra_points_for_questions_reviewed), Toast.LENGTH_LONG).show();
            }
        }
    }

}

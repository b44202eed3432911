/*
 * Shows the recap screen after a flashcard set is finished, reading the set from the launching
 * intent and finding the user's activity record for the set's lesson. That record decides the
 * header text, the hint text and which navigation buttons appear. The points step gathers events
 * from two helpers that chain a shared delay, then submits all of them at once. The buttons
 * restart the set, open the next unvisited set of the lesson, or open the first uncompleted
 * question set. Most overrides read lesson and userLessonActivity, so loadDebriefData must run
 * before them.
 */
package com.EvmeVan.ui.flashcard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.FlashcardSet;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.UserFlashcardSetActivity;
import com.EvmeVan.db.user.UserLessonActivity;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlashcardSetRecapActivity extends PracticeRecapActivity {

    /**
     * Intent extra key for the recapped set; loadDebriefData and redoSession both read it.
     */
    public static final String FLASHCARD_SET = "flashcard_set";

    private FlashcardSet flashcardSet;
    private Lesson lesson;
    private UserLessonActivity userLessonActivity;

    @Override
    protected void loadDebriefData(Bundle savedInstanceState) {
        // The extra must be present, because the next line dereferences it at once.
        flashcardSet = getIntent().getParcelableExtra(FLASHCARD_SET);
        lesson = flashcardSet.lesson.get();
        List<UserLessonActivity> activities = UserLessonActivity.table.getBy(lesson);
        // Takes the first stored row for the lesson; when there is none, a new unsaved instance is
        // used instead.
        userLessonActivity = activities.size() > 0 ? activities.get(0) : new UserLessonActivity();
    }

    @Override
    protected void showPointsAnimations() {
        ArrayList<PointsEvent> events = new ArrayList<>();
        // The delays chain: the studied animation starts at 0, the finished one at 2000 (or at 0
        // if no cards were studied), and the final call fires at 4000 (or 2000).
        int delay = showFlashcardsStudiedPointsAnimations(events, 0);
        delay = showFinishedFlashcardPointsAnimations(events, delay);
        PointsEvent[] eventsArray = new PointsEvent[events.size()];
        events.toArray(eventsArray);
        // The events are collected first so that every award is submitted in a single call.
        PointsSystem.getInstance().addPointsEvents(eventsArray, null);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the final step if the animations have already been ended by another path.
                if (!pointsRecapAnimationsEnd)
                    finishPointsAnimations();
            }
        }, delay);
    }

    /**
     * Show the points animation for the studied flashcards of the set
     * <p>
     * Returns the delay after which the animations have ended
     */
    protected int showFlashcardsStudiedPointsAnimations(ArrayList<PointsEvent> events, int delay) {
        //Show flashcards studied points animations (not depending on the results)
        int numStudiedFlashcards = flashcardSet.flashcards.getCount(false);
        // With no studied cards, no event is added and the delay is returned unchanged.
        if (numStudiedFlashcards > 0) {
            int numPoints = 0;
            for (int i = 0; i < numStudiedFlashcards; i++) {
                // The same FLASHCARDS_STUDIED row is fetched and added once per card, so the total
                // grows per card; for example, 4 cards at 5 points give four events and 20 points.
                // The table must hold such a row, or get(0) fails.
                PointsEvent pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event, PointsEvent.PointsEvents.FLASHCARDS_STUDIED.ordinal()).get(0);
                events.add(pointsEvent);
                numPoints += pointsEvent.points.getValue();
            }
            showCurrentPointsAnimation(getString(R.string.flashcards_studied), numPoints, delay);
            delay += 2000;
        }
        return delay;
    }

    /**
     * Always adds exactly one FINISHED_FLASHCARD event and moves the delay on by 2000; the same
     * get(0) precondition applies.
     */
    protected int showFinishedFlashcardPointsAnimations(ArrayList<PointsEvent> events, int delay) {
        //Show finished flashcard points animation
        PointsEvent pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event, PointsEvent.PointsEvents.FINISHED_FLASHCARD.ordinal()).get(0);
        showCurrentPointsAnimation(getString(R.string.finished_flashcard), pointsEvent.points.getValue(), delay);
        events.add(pointsEvent);
        delay += 2000;
        return delay;
    }

    @Override
    protected void initButtons() {
        //Init buttons
        debriefButton.setVisibility(View.GONE);
        redoButton.setText(getString(R.string.redo_flashcards));
        if (userLessonActivity != null) {
            // The next-lesson button depends only on the lesson being visited, not on its
            // completion.
            if (userLessonActivity.is_visited.getValue())
                nextLessonButton.setVisibility(View.VISIBLE);
            if (!userLessonActivity.is_completed.getValue()) {
                List<FlashcardSet> flashcardSets = FlashcardSet.table.getBy(lesson);
                Map<DbElement.DbProperty, Object> propertyMap = new HashMap<>();
                propertyMap.put(UserFlashcardSetActivity.properties.flashcardSet, flashcardSets);
                propertyMap.put(UserFlashcardSetActivity.properties.isVisited, true);
                // Counts visited-activity rows that match any set of this lesson.
                int numVisitedSets = UserFlashcardSetActivity.table.getIds().getBy(propertyMap).size();
                if (numVisitedSets < flashcardSets.size()) {
                    nextButton.setVisibility(View.VISIBLE);
                    // The next set is the first one in lesson order that has not been visited.
                    // The size check above keeps the fallback index in range.
                    FlashcardSet nextSet = flashcardSets.get(numVisitedSets);
                    // The flashcardSet entry is overwritten with one set at a time while isVisited
                    // stays true, so a zero result marks a set with no visited row.
                    for (FlashcardSet set : flashcardSets) {
                        propertyMap.put(UserFlashcardSetActivity.properties.flashcardSet, Collections.singletonList(set));
                        if (UserFlashcardSetActivity.table.getIds().getBy(propertyMap).size() == 0) {
                            nextSet = set;
                            break;
                        }
                    }
                    // A final copy is needed for the anonymous listener to capture.
                    final FlashcardSet flashcardSet = nextSet;
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goNextFlashcardSet(flashcardSet);
                        }
                    });
                } else {
                    // Once every set of the lesson has been visited, practice is offered instead
                    // of another set.
                    startPracticeButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void startPractice(View view) {
        List<QuestionSet> questionSets = QuestionSet.table.getBy(lesson);
        Map<DbElement.DbProperty, Object> propertyMap = new HashMap<>();
        propertyMap.put(UserQuestionSetActivity.properties.questionSet, questionSets);
        propertyMap.put(UserQuestionSetActivity.properties.isCompleted, true);
        int numCompletedQuestionSets = UserQuestionSetActivity.table.getIds().getBy(propertyMap).size();
        // Completed sets are assumed to come first in lesson order; for example, with 3 sets and 1
        // completed, index 1 is opened. If all are completed, nothing happens.
        if (numCompletedQuestionSets < questionSets.size()) {
            Intent intent = new Intent(this, PracticeQuestionsActivity.class);
            intent.putExtra("question_set", questionSets.get(numCompletedQuestionSets));
            startActivity(intent);
            finish();
        }
    }

    private void goNextFlashcardSet(FlashcardSet flashcardSet) {
        Intent intent = new Intent(this, FlashcardsSetActivity.class);
        // Passes the chosen set under the key FlashcardsSetActivity is given here, which differs
        // from FLASHCARD_SET.
        intent.putExtra("extra_flashcard_set", flashcardSet);
        startActivity(intent);
        finish();
    }

    @Override
    public void redoSession(View view) {
        Intent intent = new Intent(this, FlashcardsSetActivity.class);
        // The cast selects the Parcelable overload of putExtra, because getParcelableExtra is
        // generic.
        intent.putExtra("extra_flashcard_set", (Parcelable) getIntent().getParcelableExtra(FLASHCARD_SET));
        startActivity(intent);
        finish();
    }

    @Override
    protected void initRecapHeader() {
        //Init recap header section
        headerSection.setVisibility(View.VISIBLE);
        if (userLessonActivity.is_completed.getValue())
            recapHeader.setText(getString(R.string.lesson_finished));
        else
            recapHeader.setText(getString(R.string.nice_progress));
    }

    @Override
    protected View getTopSectionContent() {
        return summaryTitle;
    }

    @Override
    protected void initDetails() {
        super.initDetails();
        initFlashcardsStatistics();
    }

    protected void initFlashcardsStatistics() {
        //Init statistics
        toShowStatisticsSection = true;
        statisticsHeader.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        ((LinearLayout.LayoutParams) statisticsSection.getLayoutParams()).weight = 2;
        statisticsSection.setGravity(Gravity.CENTER_HORIZONTAL);
        flashcardsContinue.setVisibility(View.VISIBLE);
        // Not visited gives the start-practice hint, visited but not completed the keep-studying
        // hint, and completed the continue-course hint.
        if (!userLessonActivity.is_visited.getValue())
            flashcardsContinueText.setText(getString(R.string.flashcards_recap_start_practice));
        else if (!userLessonActivity.is_completed.getValue())
            flashcardsContinueText.setText(getString(R.string.flashcards_recap_keep_studding_lesson));
        else
            flashcardsContinueText.setText(getString(R.string.flashcards_recap_continue_practice_course));
    }

    @Override
    protected void initSummaryTitleSection() {
        // The lesson title is formatted into the header string resource.
        summaryTitle.setText(getString(R.string.flashcards_recap_header, lesson.title.getValue()));
    }

}

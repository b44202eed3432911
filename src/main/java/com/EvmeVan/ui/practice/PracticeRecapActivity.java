/*
 * Shows the recap screen at the end of a practice session. It loads the session's attempts, either
 * saved in the instance bundle or queried by the intent's session uuid, and takes the question
 * set, lesson and lesson activity from them. It then fills the header, the score, the mastery and
 * pace statistics and the buttons. On a fresh start without the no-points extra, it hides the top
 * content and plays a timed run of points circles; the show*PointsAnimations methods add to a
 * running delay and collect the points events that are recorded in one PointsSystem call. The
 * shared flag pointsRecapAnimationsEnd makes pending circles and the final timer do nothing once a
 * tap, a back press or that timer has ended the run. finishPointsAnimations then reveals the
 * recap, the action bar, the popup and the updated points.
 */
package com.EvmeVan.ui.practice;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionMeta;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.UserLessonActivity;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.score.ScoreManager;
import com.EvmeVan.ui.view.CircularProgressBar;
import com.EvmeVan.ui.vocabulary.VocabularyProgressView;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.SoundUtils;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PracticeRecapActivity extends PointsActivity {

    /**
     * Key under which onSaveInstanceState stores the attempts, so loadDebriefData can read them
     * back after a restore instead of querying by session uuid.
     */
    protected static final String BUNDLE_ATTEMPTS = "bundle_attempts";

    /**
     * Request code for the review screen started by goToDebrief; onActivityResult acts only on
     * results carrying this code.
     */
    public static final int DEBRIEF_CODE = 100;
    /**
     * Result extra from the review screen with the number of questions reviewed; it is compared
     * with the attempt count to grant the full-review bonus.
     */
    public static final String NUM_QUESTIONS_REVIEWED = "num_questions_reviewed";
    /**
     * Intent extra with the session uuid. It selects the attempts on a fresh start and is passed
     * on to the review screen.
     */
    public static final String EXTRA_SESSION_UUID = "extra_session_uuid";
    /**
     * When this extra is true, initPointsRecap skips the animated points run and showPopup shows
     * no popup.
     */
    public static final String EXTRA_NO_POINTS = "extra_no_points";

    /*
     * The points recap animation have ended
     */
    protected boolean pointsRecapAnimationsEnd = false;

    /*
     * View elements
     */
    protected RelativeLayout buttonsSection;
    protected Button debriefButton;
    protected Button nextLessonButton;
    protected Button startPracticeButton;
    protected Button redoButton;
    protected Button nextButton;
    protected FrameLayout headerSection;
    /**
     * Title during the points run; it stays visible afterwards only when recapHeader has no text.
     */
    protected TextView pointsHeader;
    /**
     * Gets text only from initRecapHeader, on the lesson's last question set; whether it has text
     * decides which header is shown.
     */
    protected TextView recapHeader;
    protected FrameLayout summarySection;
    protected RelativeLayout correctQuestionsSection;
    protected TextView correctTitle;
    protected TextView pointsNumCorrect;
    protected TextView summaryTitle;
    protected RelativeLayout flashcardsContinue;
    protected TextView flashcardsContinueText;
    protected RelativeLayout pointsSection;
    /**
     * Every awarded circle is inflated into this section and stays there, so each new circle can
     * fade the one added before it.
     */
    protected FrameLayout pointsCirclesSection;
    /**
     * Its drawable is cast to AnimationDrawable and started during the points run, so the layout
     * must give it a frame animation.
     */
    protected ImageView pointsAnimationImage;
    protected TextView currentPointsTitle;
    protected TextView tapAnywhereText;
    protected FrameLayout divider;
    protected RelativeLayout statisticsSection;
    protected TextView statisticsHeader;

    protected LinearLayout masteryLevelSection;
    protected CircularProgressBar masteryLevelProgress;

    protected RelativeLayout meanTimeSection;
    protected TextView meanTime;
    protected TextView paceIndicator;

    protected RelativeLayout testTimeSection;
    protected TextView testTime;

    protected RelativeLayout testUserTimeSection;
    protected TextView testUserTime;

    protected RelativeLayout category1Section;
    protected TextView category1Score;
    protected TextView category1Title;

    protected RelativeLayout category2Section;
    protected TextView category2Score;
    protected TextView category2Title;

    protected TextView testScore;

    protected RelativeLayout vocabularySection;
    protected VocabularyProgressView vocabularyProgress;

    /**
     * Made visible with the skipped count only when at least one attempt was not answered.
     */
    protected TextView skipText;

    /**
     * Taken from the question set of the first attempt that has one; stays null when no attempt
     * does, and many sections check this.
     */
    private Lesson lesson;
    /**
     * Non-null only together with lesson, because both are set in the same loop step.
     */
    private QuestionSet questionSet;
    /**
     * Set only when lesson is non-null: the first stored activity for the lesson, or a new unsaved
     * one when none is stored.
     */
    private UserLessonActivity userLessonActivity;

    /* list of attempts for the current debrief instance. */
    protected List<Attempt> attempts = new ArrayList<>();

    /**
     * Becomes true when the mastery or pace section has data to show; initPointsRecap and
     * showRecapScreenAfterPoints read it through showStatisticsSection.
     */
    protected boolean toShowStatisticsSection;

    /**
     * Click handler that only closes the recap, which returns to the screen below it.
     */
    public void goNextLesson(View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_practice_recap);
        if (getActionBar() != null) {
            getActionBar().setTitle(getResources().getString(R.string.quit));
        }

        // initialize components.
        buttonsSection = (RelativeLayout) findViewById(R.id.buttons_section);
        debriefButton = (Button) findViewById(R.id.debrief);
        nextLessonButton = (Button) findViewById(R.id.next_lesson);
        startPracticeButton = (Button) findViewById(R.id.start_practice);
        redoButton = (Button) findViewById(R.id.redo_session);
        nextButton = (Button) findViewById(R.id.next_set);

        headerSection = (FrameLayout)findViewById(R.id.header_section);
        pointsHeader = (TextView) findViewById(R.id.points_header);
        recapHeader = (TextView) findViewById(R.id.recap_header);
        summarySection = (FrameLayout) findViewById(R.id.summary_section);
        correctQuestionsSection = (RelativeLayout) findViewById(R.id.correct_questions_section);
        correctTitle = (TextView) findViewById(R.id.correct_title);
        pointsNumCorrect = (TextView) findViewById(R.id.points_num_correct);
        summaryTitle = (TextView) findViewById(R.id.summary_title);
        flashcardsContinue = (RelativeLayout) findViewById(R.id.flashcards_continue);
        flashcardsContinueText = (TextView) findViewById(R.id.flashcards_continue_text);
        pointsSection = (RelativeLayout) findViewById(R.id.points_section);
        pointsCirclesSection = (FrameLayout) findViewById(R.id.points_circles);
        pointsAnimationImage = (ImageView) findViewById(R.id.points_animation);
        currentPointsTitle = (TextView) findViewById(R.id.current_points_title);
        tapAnywhereText = (TextView) findViewById(R.id.tap_anywhere);
        divider = (FrameLayout) findViewById(R.id.divider);
        statisticsSection = (RelativeLayout) findViewById(R.id.statistics_section);
        statisticsHeader = (TextView) findViewById(R.id.recap_statistics_header);

        skipText = (TextView) findViewById(R.id.skip_text);

        masteryLevelSection = (LinearLayout) findViewById(R.id.mastery_level_section);
        masteryLevelProgress = (CircularProgressBar) findViewById(R.id.mastery_level_progress);

        meanTimeSection = (RelativeLayout) findViewById(R.id.mean_time_section);
        meanTime = (TextView) findViewById(R.id.mean_time);
        paceIndicator = (TextView) findViewById(R.id.pace_indicator);

        testTimeSection = (RelativeLayout) findViewById(R.id.test_time_section);
        testTime = (TextView) findViewById(R.id.test_time);

        testUserTimeSection = (RelativeLayout) findViewById(R.id.test_user_time_section);
        testUserTime = (TextView) findViewById(R.id.test_user_time);

        category1Section = (RelativeLayout) findViewById(R.id.category1_section);
        category1Score = (TextView) findViewById(R.id.category1_score);
        category1Title = (TextView) findViewById(R.id.category1_title);

        category2Section = (RelativeLayout) findViewById(R.id.category2_section);
        category2Score = (TextView) findViewById(R.id.category2_score);
        category2Title = (TextView) findViewById(R.id.category2_title);

        testScore = (TextView) findViewById(R.id.test_score);
        vocabularySection = (RelativeLayout) findViewById(R.id.vocabulary_section);
        vocabularyProgress = (VocabularyProgressView) findViewById(R.id.vocabulary_progress);

        // The redo and next icons are tinted white and put at the start of their buttons before
        // any state-dependent setup runs.
        Drawable redoIcon = ContextCompat.getDrawable(this, R.drawable.ic_redo);
        DrawableCompat.setTint(redoIcon, Color.WHITE);
        redoButton.setCompoundDrawablesWithIntrinsicBounds(redoIcon, null, null, null);

        Drawable nextIcon = ContextCompat.getDrawable(this, R.drawable.ic_next);
        DrawableCompat.setTint(nextIcon, Color.WHITE);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(nextIcon, null, null, null);

        // Must come after all findViewById calls, because each init step writes to these views.
        initActivity(savedInstanceState);

        // A restore skips the animated run; this still goes through the fade-out path so the popup
        // and the points update in showRecapScreenAfterPoints happen.
        if (savedInstanceState != null) {
            // skip the points recap animations after a restore.
            finishPointsAnimations();
        }
    }

    /**
     * Do the init of the activity.<p>
     *     load debrief data<br>
     *     init details<br>
     *     init buttons<br>
     *     init points recap.
     * @param savedInstanceState    bundle used for initialization
     */
    protected void initActivity(Bundle savedInstanceState){
        // The order matters: the data must load first because every later step reads attempts,
        // lesson or userLessonActivity. initDetails must run before initPointsRecap, since it sets
        // recapHeader's text and toShowStatisticsSection, which initPointsRecap checks.
        loadDebriefData(savedInstanceState);
        initDetails();
        initButtons();
        initPointsRecap(savedInstanceState);

        // Analytics go out only on a fresh start, so a rotation or restore does not count the
        // lesson end again.
        if( savedInstanceState == null ) {
            sendEvents();
        }
    }

    /**
     * Loads the debrief data: the session attempts, the question set, the lesson
     * and the user activity for the lesson.
     *
     * @param savedInstanceState    bundle used for initialization
     */
    protected void loadDebriefData(Bundle savedInstanceState) {
        // Restore path: the attempts come back from the bundle, with no database query.
        if (savedInstanceState != null) {
            attempts = savedInstanceState.getParcelableArrayList(BUNDLE_ATTEMPTS);
        }
        else {
            // Read the session uuid.
            String sessionUuid = getIntent().getStringExtra(EXTRA_SESSION_UUID);
            // Fresh path: every attempt recorded with this session uuid.
            attempts = Attempt.table.getBy(Attempt.properties.source_session_uuid, sessionUuid);
        }

        if (attempts != null) {
            // Only the first attempt with a question set id is used; the remaining attempts are
            // taken to share its set and lesson.
            for( Attempt attempt : attempts ) {
                if( attempt.question_set.getId() != null )  {
                    questionSet = attempt.question_set.get();
                    lesson = questionSet.lesson.get();
                    break;
                }
            }
        }

        if (lesson != null) {
            // get the user activity for this lesson.
            List<UserLessonActivity> activities = UserLessonActivity.table.getBy(lesson);
            // A missing stored activity becomes a new object rather than null, so the button and
            // analytics logic still run on its default values.
            userLessonActivity = activities.size() > 0 ? activities.get(0) : new UserLessonActivity();
        }
    }

    protected void sendEvents() {
        // The lesson-end event is sent only when the lesson activity is marked completed.
        if( userLessonActivity != null && userLessonActivity.is_completed.getValue() ){
            new AnalyticsEvent("Studying Parts").set("Value", "Lesson End", false)
                    .increment("Lessons Finished").send();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The attempts are saved so that loadDebriefData can rebuild this screen after recreation
        // without the session query.
        super.onSaveInstanceState(outState);

        // save the attempts for debrief.
        outState.putParcelableArrayList(BUNDLE_ATTEMPTS, (ArrayList<Attempt>)attempts);
    }

    protected void initPointsRecap(Bundle savedInstanceState) {
        // The animated run happens only on a first creation when points are wanted; otherwise the
        // else branch shows the final layout at once.
        if (savedInstanceState == null
                && !getIntent().getBooleanExtra(EXTRA_NO_POINTS, false)) {
            if (getActionBar() != null) {
                getActionBar().hide();
            }
            if (showStatisticsSection()) {
                // The statistics stay hidden during the run; showRecapScreenAfterPoints reveals
                // them at the end.
                statisticsSection.setVisibility(View.INVISIBLE);
            }
            getTopSectionContent().setVisibility(View.INVISIBLE);

            // The 600 ms delay lets a layout pass finish, so the on-screen location and height
            // read below are measured values.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    View topSectionContent = getTopSectionContent();
                    int[] locations = new int[2];
                    topSectionContent.getLocationOnScreen(locations);
                    // y is the screen position of the top content's bottom edge, used as the
                    // points section's top padding so the circles start below it; for example, a
                    // top of 200 px and a height of 150 px give 350 px.
                    int y = locations[1] + topSectionContent.getHeight();
                    pointsSection.setPadding(0, y, 0, 0);

                    Util.showView(tapAnywhereText, 1000);
                    Util.showView(pointsHeader, 1000);

                    // The offsets are set in dp and converted to pixels so the slide covers the
                    // same visual distance on every screen density, and both moves take 1000 ms.
                    int topSectionDelta = Util.convertToPixels(30);
                    topSectionContent.setVisibility(View.VISIBLE);
                    Util.moveView(topSectionContent, 0, 0, -topSectionDelta, 0, 1000);

                    int pointsCircleDelta = Util.convertToPixels(200);
                    Util.moveView(pointsCirclesSection, 0, 0, pointsCircleDelta, 0, 1000);

                    // The sparkle frame animation starts 600 ms into the run, after the slides
                    // have begun.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pointsAnimationImage.setVisibility(View.VISIBLE);
                            AnimationDrawable animation = (AnimationDrawable)pointsAnimationImage.getDrawable();
                            animation.start();
                        }
                    }, 600);
                    // This sound at 300 ms goes with the first circle, since a circle shown with
                    // zero delay plays no sound of its own.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playCircleSound();
                        }
                    }, 300);
                    // Schedules every circle and records the points right away; only the display
                    // is delayed.
                    showPointsAnimations();
                }
            }, 600);
        }
        else {
            // Non-animated path: the run counts as ended, so onBackPressed leaves the screen
            // normally.
            pointsRecapAnimationsEnd = true;

            buttonsSection.setVisibility(View.VISIBLE);
            if (showStatisticsSection()) {
                // Only an INVISIBLE divider is switched on; a divider set to GONE in the layout
                // stays gone.
                if (divider.getVisibility() == View.INVISIBLE) {
                    divider.setVisibility(View.VISIBLE);
                }
                statisticsSection.setVisibility(View.VISIBLE);
            }
            // A non-empty recap header (the lesson-finished case) replaces the points header as
            // the title.
            if (recapHeader.getText().length() > 0) {
                recapHeader.setVisibility(View.VISIBLE);
            }
            else {
                pointsHeader.setVisibility(View.VISIBLE);
            }
            getTopSectionContent().setVisibility(View.VISIBLE);

            // GONE rather than INVISIBLE, so the points section takes no space in the final
            // layout.
            pointsSection.setVisibility(View.GONE);
        }
    }

    /**
     * The view that slides up during the run and is hidden until then; overriding this changes
     * which section is treated as the top content.
     */
    protected View getTopSectionContent() {
        return correctQuestionsSection;
    }

    /**
     * Overridable check behind every statistics-visibility decision; the base version returns the
     * flag set during initDetails.
     */
    protected boolean showStatisticsSection() {
        return toShowStatisticsSection;
    }

    /**
     * Tap handler for the points page. Disabling the tapped view stops a second tap from starting
     * another fade-out, and setting the flag first makes every pending circle and the final timer
     * do nothing.
     */
    public void stopPointsRecap(View view) {
        if (view != null) {
            view.setEnabled(false);
        }
        pointsRecapAnimationsEnd = true;

        finishPointsAnimations();
    }

    @Override
    public void onBackPressed() {
        // While the run is playing, back skips to the recap instead of leaving; a second press
        // then leaves.
        if (!pointsRecapAnimationsEnd) {
            stopPointsRecap(pointsSection);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Starts the points circles animation. The circle animations:<ul>
     *     <li>points for questions completed
     *     <li>points for the session
     *     <li>points for each question answered correctly based on difficulty, if redo adds the redo points
     *     <li>points for each question answered in less than half of the time,
     *     <li>points for each question answered in less than 75% of the time,
     *     <li>points for each question answered in the required time,
     */
    protected void showPointsAnimations() {
        // Each helper returns the delay for the next circle, adding 2000 ms for every circle it
        // shows; so circles appear 2 s apart, and the final total times the automatic finish.
        int totalDelay = 0;

        // collect the points to be added and events to trigger.
        ArrayList<PointsEvent> pointsEventList = new ArrayList<>();
        ArrayList<String> uuidList = new ArrayList<>();

        // The call order sets the circle order. Every helper appends to both lists in step, so the
        // uuid at index i belongs to the event at index i, and a null means no uuid.
        totalDelay = showQuestionsPointsAnimations(pointsEventList, uuidList, totalDelay);
        totalDelay = showSessionPointsAnimations(pointsEventList, uuidList, totalDelay);
        totalDelay = showPerformancePointsAnimations(pointsEventList, uuidList, totalDelay);
        // A resource flag picks the pace rule: in skip mode the bonus depends on the session's
        // total time; otherwise each question is judged on its own time.
        if( getResources().getBoolean(R.bool.ltg_property_practice_can_skip ) ) {
            totalDelay = showPacePointsAnimationsInSkipMode(pointsEventList, uuidList, totalDelay);
        }
        else {
            totalDelay = showPacePointsAnimations(pointsEventList, uuidList, totalDelay);
        }


        // The lists become arrays for addPointsEvents. Points are recorded here, before any circle
        // is shown, so skipping the run loses no points.
        PointsEvent[] pointsEventArray = new PointsEvent[pointsEventList.size()];
        String[] uuidArray = new String[uuidList.size()];
        pointsEventList.toArray(pointsEventArray);
        uuidList.toArray(uuidArray);

        // add the points.
        PointsSystem.getInstance().addPointsEvents(pointsEventArray, uuidArray);

        // Ends the run by itself after the last circle's delay; for example, three circles give
        // 6000 ms. This does nothing if a tap or back press already ended the run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // if not already finished, do the finished actions
                if (!pointsRecapAnimationsEnd) {
                    pointsRecapAnimationsEnd = true;
                    finishPointsAnimations();
                }
            }
        }, totalDelay);
    }

    /**
    * Finishes the point animations:
    * 1) hide the "Tap anywhere" text and, if there is a recap header, the points header
    * 2) hide the points section
    * 3) show the rest of the recap screen.
    */
    protected void finishPointsAnimations(){
        // The tap hint fades in 300 ms, matching the points section below.
        Util.hideView(tapAnywhereText, 300);
        // The points header is hidden only when the recap header has text and will replace it;
        // otherwise it stays as the screen title.
        if( recapHeader.getText().length() > 0 ) {
            Util.hideView(pointsHeader);
        }

        // The recap is revealed only in the fade-out callback, so the points page and the recap
        // are never drawn over each other.
        Util.hideView(pointsSection,300, new Util.LtgCallback() {
            @Override
            public void done() {
                showRecapScreenAfterPoints();
            }
        });
    }

    /**
     * After the points animations end, show the recap screen under the points page
     */
    protected void showRecapScreenAfterPoints(){
        // Called after the points page is gone, both from the timer or tap path and after a
        // restore.
        Util.showView(recapHeader,300);
        // The statistics wait for the buttons' fade-in callback so the sections appear one after
        // the other.
        Util.showView(buttonsSection,300,new Util.LtgCallback() {
            @Override
            public void done() {
                if (showStatisticsSection()) {
                    // As in initPointsRecap, only an INVISIBLE divider is revealed.
                    if (divider.getVisibility() == View.INVISIBLE) {
                        Util.showView(divider);
                    }
                    Util.showView(statisticsSection);
                }
                // Posting moves the action bar, the popup and the points refresh to the next
                // message-loop pass, after the fade callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActionBar() != null) {
                            getActionBar().show();
                        }
                        showPopup();

                        // update the score points
                        updateUserPoints(true);
                    }
                });
            }
        });
    }

    /**
     * Awards points per timed attempt, split into first completions and redos, shown as up to two
     * circles.
     */
    protected int showQuestionsPointsAnimations(ArrayList<PointsEvent> pointsEventList, ArrayList<String> uuidList, int totalDelay) {
        // points per question completed for the first time or redone.
        int numQuestionsCompleted = 0;
        int numQuestionsRedone = 0;

        // Maps a question id to the number of times it has been solved. The code treats a count of
        // 1 as this session's first solve and a larger count as a redo.
        HashMap<String, Integer> solvedQuestionMap = getUserProgress().getSolvedQuestionIds();

        // Each points event is looked up by its enum ordinal, and get(0) needs a matching row to
        // exist.
        PointsEvent completedQuestionEvent = PointsEvent.table.getBy(PointsEvent.properties.event
                , PointsEvent.PointsEvents.QUESTIONS_COMPLETED.ordinal()).get(0);
        PointsEvent redoneQuestionEvent = PointsEvent.table.getBy(PointsEvent.properties.event
                , PointsEvent.PointsEvents.QUESTIONS_REDONE.ordinal()).get(0);

        for (Attempt attempt : attempts) {
            // only questions the user spent time on are counted.
            if( attempt.duration.getValue() > 0 ) {
                // The map must contain every counted question id, because the value is unboxed
                // into an int.
                int previousCount = solvedQuestionMap.get(attempt.question.getId());
                // A count of 0 or less falls through both branches and adds no event.
                if (previousCount == 1) {
                    numQuestionsCompleted++;
                    pointsEventList.add(completedQuestionEvent);
                    // add uuid for question first time answered.
                    uuidList.add(attempt.question_uuid.getValue());
                } else if (previousCount > 1) {
                    numQuestionsRedone++;
                    pointsEventList.add(redoneQuestionEvent);
                    // no uuid for question already answered.
                    uuidList.add(null);
                }
            }
        }
        if( numQuestionsCompleted > 0 ) {
            // The circle shows the count times the event's value; for example, four first
            // completions with an event worth 5 show 20.
            int points = numQuestionsCompleted*completedQuestionEvent.points.getValue();
            showCurrentPointsAnimation(getString(R.string.questions_completed), points, totalDelay);
            totalDelay += 2000;
        }
        if( numQuestionsRedone > 0 ) {
            int points = numQuestionsRedone*redoneQuestionEvent.points.getValue();
            showCurrentPointsAnimation(getString(R.string.questions_redone), points, totalDelay);
            totalDelay += 2000;
        }
        return totalDelay;
    }

    /**
     * Always shows exactly one session circle (finished or redone), plus a lesson circle when the
     * lesson is completed.
     */
    protected int showSessionPointsAnimations(ArrayList<PointsEvent> pointsEventList, ArrayList<String> uuidList, int totalDelay) {
        // points per:
        // - session complete, if not to be redone
        // - lesson set complete, if not to be redone and the lesson is completed
        // - session redone, if to be redone

        HashMap<String, Integer> solvedQuestionMap = getUserProgress().getSolvedQuestionIds();

        // check if to be redone
        int redoneCount = 0;

        // One timed redo anywhere in the session turns the whole session into a redo, which
        // replaces the finish and lesson awards.
        for (Attempt attempt : attempts) {
            if( attempt.duration.getValue() > 0 ) {
                Question question = attempt.question.get();
                int previousCount = solvedQuestionMap.get(question.getIdValue());
                if (previousCount > 1) {
                    redoneCount++;
                }
            }
        }

        if (redoneCount == 0) {
            PointsEvent finishPracticeEvent = PointsEvent.table.getBy(PointsEvent.properties.event
                    , PointsEvent.PointsEvents.FINISHED_PRACTICE.ordinal()).get(0);
            pointsEventList.add(finishPracticeEvent);
            // The finish award is tied to the question set's uuid when it is known.
            uuidList.add(questionSet != null ? questionSet.uuid.getValue() : null);
            showCurrentPointsAnimation(getString(R.string.finished_practice), finishPracticeEvent.points.getValue(), totalDelay);

            // lesson is non-null here, because userLessonActivity is set only when a lesson was
            // found. The extra 2000 ms spaces the lesson circle after the session circle.
            if (userLessonActivity != null && userLessonActivity.is_completed.getValue()) {
                totalDelay += 2000;
                PointsEvent finishLessonEvent = PointsEvent.table.getBy(PointsEvent.properties.event
                        , PointsEvent.PointsEvents.FINISHED_LESSON_SET.ordinal()).get(0);
                pointsEventList.add(finishLessonEvent);
                uuidList.add(lesson.uuid.getValue());
                showCurrentPointsAnimation(getString(R.string.finished_lesson_set), finishLessonEvent.points.getValue(), totalDelay);
            }
        }
        else {
            PointsEvent practiceRedoneEvent = PointsEvent.table.getBy(PointsEvent.properties.event
                    , PointsEvent.PointsEvents.PRACTICE_REDONE.ordinal()).get(0);
            pointsEventList.add(practiceRedoneEvent);
            uuidList.add(null);
            showCurrentPointsAnimation(getString(R.string.practice_redone), practiceRedoneEvent.points.getValue(), totalDelay);
        }
        // This step is unconditional because this method always shows at least one circle.
        totalDelay += 2000;
        return totalDelay;
    }

    /**
     * Gives every correct attempt, timed or not, an award tier picked from its difficulty, and
     * shows the sum as one circle.
     */
    protected int showPerformancePointsAnimations(ArrayList<PointsEvent> pointsEventList, ArrayList<String> uuidList, int totalDelay) {
        // points for each question answered correctly based on difficulty:
        // the score range is split into thirds - low, medium and high
        HashMap<String, Integer> solvedQuestionMap = getUserProgress().getSolvedQuestionIds();

        int pointsEasy = 0;
        int pointsMedium = 0;
        int pointsHard = 0;
        for (Attempt attempt : attempts) {
            // no points given for questions not answered correctly.
            if( attempt.is_correct.getValue() == null || !attempt.is_correct.getValue() ) {
                continue;
            }
            PointsEvent pointsEvent = null;
            int previousCount = solvedQuestionMap.get(attempt.question.getId());

            // The tier bounds come from resources and are the same on every pass of the loop.
            int minDifficulty = LtgApp.getInstance().getResources().getInteger(R.integer.section_min_score);
            int maxDifficulty = LtgApp.getInstance().getResources().getInteger(R.integer.section_max_score);
            int scoreOffset = LtgApp.getInstance().getResources().getInteger(R.integer.score_offset);

            // The range is cut into thirds, and each cut is rounded down to a multiple of
            // scoreOffset. For example, min 0, max 100 and offset 5 give medium 33 rounded to 30
            // and hard 67 rounded to 65, so difficulties of 30 or less are low, 31 to 65 are
            // medium, and above 65 are high.
            int mediumDifficulty = minDifficulty + (maxDifficulty - minDifficulty)/3;
            mediumDifficulty -= mediumDifficulty % scoreOffset;
            int hardDifficulty = maxDifficulty - (maxDifficulty - minDifficulty)/3;
            hardDifficulty -= hardDifficulty % scoreOffset;
            if (attempt.difficulty.getValue() <= mediumDifficulty ) {
                // low difficulty score
                if (previousCount == 1) {
                    pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event
                            , PointsEvent.PointsEvents.CORRECT_ANSWERS_LOW.ordinal()).get(0);
                }
                else {
                    pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event
                            , PointsEvent.PointsEvents.CORRECT_ANSWERS_LOW_REDONE.ordinal()).get(0);
                }
                pointsEasy += pointsEvent.points.getValue();
            }
            else if (attempt.difficulty.getValue() <= hardDifficulty ) {
                // medium difficulty
                if (previousCount == 1) {
                    pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event
                            , PointsEvent.PointsEvents.CORRECT_ANSWERS_MEDIUM.ordinal()).get(0);
                }
                else {
                    pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event
                            , PointsEvent.PointsEvents.CORRECT_ANSWERS_MEDIUM_REDONE.ordinal()).get(0);
                }
                pointsMedium += pointsEvent.points.getValue();
            }
            else {
                // high difficulty
                if (previousCount == 1) {
                    pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event
                            , PointsEvent.PointsEvents.CORRECT_ANSWERS_HIGH.ordinal()).get(0);
                }
                else {
                    pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event
                            , PointsEvent.PointsEvents.CORRECT_ANSWERS_HIGH_REDONE.ordinal()).get(0);
                }
                pointsHard += pointsEvent.points.getValue();
            }

            // Each correct attempt adds one event; only first solves carry the question uuid.
            pointsEventList.add(pointsEvent);
            if (previousCount == 1) {
                uuidList.add(attempt.question_uuid.getValue());
            }
            else {
                uuidList.add(null);
            }
        }

        // The three tiers are summed into a single correct-answers circle.
        if( pointsEasy + pointsMedium + pointsHard > 0 ) {
            showCurrentPointsAnimation(getString(R.string.correct_answers), pointsEasy + pointsMedium + pointsHard, totalDelay);
            totalDelay += 2000;
        }
        return totalDelay;
    }

    /**
     * Awards each correct attempt that finished within its section's required time, in three speed
     * bands with one circle per band.
     */
    protected int showPacePointsAnimations(ArrayList<PointsEvent> pointsEventList, ArrayList<String> uuidList, int totalDelay) {
        // points for each question answered correctly under:
        // - required time
        // - 75% of required time
        // - 50% of required time
        HashMap<String, Integer> solvedQuestionMap = getUserProgress().getSolvedQuestionIds();
        int pointsEasy = 0;
        int pointsMedium = 0;
        int pointsHard = 0;
        // Caches the required duration per section id, so QuestionMeta is read once per section.
        HashMap<String, Integer> sectionDurationMap = new HashMap<>();  // store the section duration for all questions.
        for (Attempt attempt : attempts) {
            String sectionId = attempt.section.getId();
            if (!sectionDurationMap.containsKey(sectionId)) {
                sectionDurationMap.put(sectionId, QuestionMeta.get(attempt).duration.getValue());
            }
            int sectionDuration = sectionDurationMap.get(sectionId);
            int questionDuration = attempt.duration.getValue();

            // points for correctly answered questions under required time.
            if( attempt.is_correct.getValue() == null || !attempt.is_correct.getValue() ||
                    questionDuration > sectionDuration) {
                continue;
            }
            PointsEvent pointsEvent = null;

            int previousCount = solvedQuestionMap.get(attempt.question.getId());
            // Bands use the section duration d: at most d/2 (integer division) is super, at most
            // 0.75·d is extra, and at most d is the plain bonus. With d = 60, a time of 25 is
            // super, 40 is extra, 55 is plain, and 61 was skipped above.
            if( questionDuration <= sectionDuration/2 ) {
                if( previousCount == 1) {
                    pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event,
                            PointsEvent.PointsEvents.SUPER_PACE_BONUS.ordinal()).get(0);
                }
                else {
                    pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event,
                            PointsEvent.PointsEvents.SUPER_PACE_BONUS_REDO.ordinal()).get(0);
                }
                pointsHard += pointsEvent.points.getValue();
            }
            else if( questionDuration <= sectionDuration * 0.75) {
                if( previousCount == 1) {
                    pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event,
                            PointsEvent.PointsEvents.EXTRA_PACE_BONUS.ordinal()).get(0);
                }
                else {
                    pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event,
                            PointsEvent.PointsEvents.EXTRA_PACE_BONUS_REDO.ordinal()).get(0);
                }
                pointsMedium += pointsEvent.points.getValue();
            }
            else if( questionDuration <= sectionDuration ) {
                if( previousCount == 1) {
                    pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event,
                            PointsEvent.PointsEvents.PACE_BONUS.ordinal()).get(0);
                }
                else {
                    pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event,
                            PointsEvent.PointsEvents.PACE_BONUS_REDO.ordinal()).get(0);
                }
                pointsEasy += pointsEvent.points.getValue();
            }

            // Events and uuids are added in step, with null for redone questions.
            pointsEventList.add(pointsEvent);
            if( previousCount == 1) {
                uuidList.add(attempt.question_uuid.getValue());
            }
            else {
                uuidList.add(null);
            }
        }

        // The bands are shown in the order plain, extra, super, with 2 s between the circles that
        // are shown.
        if( pointsEasy > 0 ) {
            showCurrentPointsAnimation(getString(R.string.pace_bonus), pointsEasy, totalDelay);
            totalDelay += 2000;
        }
        if( pointsMedium > 0 ) {
            showCurrentPointsAnimation(getString(R.string.extra_pace_bonus), pointsMedium, totalDelay);
            totalDelay += 2000;
        }
        if( pointsHard > 0 ) {
            showCurrentPointsAnimation(getString(R.string.super_pace_bonus), pointsHard, totalDelay);
            totalDelay += 2000;
        }
        return totalDelay;
    }

    /**
     * Skip-mode pace rule: every correct attempt earns the plain pace bonus, but only when the
     * session's total time is within the sum of the required times.
     */
    protected int showPacePointsAnimationsInSkipMode(ArrayList<PointsEvent> pointsEventList, ArrayList<String> uuidList, int totalDelay)
    {
        // pace bonus for each question answered correctly, given only if
        // the total time of the session is within the total required time.
        HashMap<String, Integer> solvedQuestionMap = getUserProgress().getSolvedQuestionIds();

        HashMap<String, Integer> sectionDurationMap = new HashMap<>();  // store the section duration for all questions.
        // Both totals include every attempt, even wrong or unanswered ones, so the comparison
        // covers the whole session.
        int  requestDuration = 0;
        int  testDuration    = 0;

        int  pointsExtra  = 0;

        ArrayList<PointsEvent> localPointsEventList = new ArrayList<>();
        ArrayList<String> localUuidList = new ArrayList<>();

        for (Attempt attempt : attempts) {

            // Here the section key is read with getStringValue, and the cache works the same way
            // as in showPacePointsAnimations.
            String sectionId = attempt.section.getStringValue();
            if (!sectionDurationMap.containsKey(sectionId)) {
                sectionDurationMap.put(sectionId, QuestionMeta.get(attempt).duration.getValue());
            }
            requestDuration += sectionDurationMap.get(sectionId);
            testDuration += attempt.duration.getValue();

            if( attempt.is_correct.getValue() == null || !attempt.is_correct.getValue() ) {
                continue;
            }

            PointsEvent pointsEvent = null;

            int previousCount = solvedQuestionMap.get(attempt.question.getId());
            if( previousCount == 1) {
                pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event,
                        PointsEvent.PointsEvents.PACE_BONUS.ordinal()).get(0);
                // Events and uuids go into local lists so that nothing reaches the shared lists
                // unless the time check below passes.
                localUuidList.add(attempt.question_uuid.getValue());
            }
            else
            {
                pointsEvent = PointsEvent.table.getBy(PointsEvent.properties.event,
                        PointsEvent.PointsEvents.PACE_BONUS_REDO.ordinal()).get(0);
                localUuidList.add(null);
            }

            localPointsEventList.add(pointsEvent);
            pointsExtra += pointsEvent.points.getValue();
        }

        // All or nothing. For required times 30, 30 and 30 (90 in total), taking 20, 40 and 25
        // (85) grants the bonus for the correct ones, while a total of 95 grants nothing, even if
        // single questions were fast.
        if( pointsExtra > 0 && testDuration <= requestDuration) {
            pointsEventList.addAll(localPointsEventList);
            uuidList.addAll(localUuidList);
            showCurrentPointsAnimation(getString(R.string.pace_bonus), pointsExtra, totalDelay);
            totalDelay += 2000;
        }

        return totalDelay;
    }

    /**
     * Shows a points circle with its title after the given delay and fades the previous circle.
     */
    protected void showCurrentPointsAnimation(final String pointsTitle, final int points, final int delay) {
        // Each call posts its own runnable. If the run has ended by the time it fires, the circle
        // is never built.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pointsRecapAnimationsEnd) {
                    return;
                }
                currentPointsTitle.setText(pointsTitle);
                // The title grows from 80% to full size around its center over 1000 ms.
                Util.scaleView(currentPointsTitle, new float[]{0.8F, 1.0F}, new int[]{1000},
                        currentPointsTitle.getWidth()/2, currentPointsTitle.getHeight()/2);
                // Inflating with the parent but without attaching gives the circle the section's
                // layout params; it is added on the next line.
                View pointsCircle =
                        getLayoutInflater().inflate(R.layout.component_points_circle, pointsCirclesSection, false);
                ((TextView)pointsCircle.findViewById(R.id.num_points)).setText(String.valueOf(points));
                pointsCirclesSection.addView(pointsCircle);

                // A circle with zero delay just fades in; its sound comes from initPointsRecap's
                // 300 ms runnable.
                if (delay == 0) {
                    Util.showView(pointsCircle, 1000);
                }
                else {
                    playCircleSound();

                    pointsCircle.setVisibility(View.VISIBLE);
                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.setFillAfter(true);
                    animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
                    animationSet.setDuration(1000);
                    int offsetYfrom = Util.convertToPixels(7);
                    // The resting lift grows with the delay by one 7 dp step per 2000 ms. If 7 dp
                    // is 14 px, a delay of 4000 lifts the circle 28 px, so each later circle sits
                    // one step higher than the one before.
                    int offsetYTo = delay * offsetYfrom /2000;
                    // Slides from 7 dp below the resting spot to that spot while the circle scales
                    // up from 90% and fades in.
                    TranslateAnimation translateAnimation =
                            new TranslateAnimation(Animation.ABSOLUTE, 0f,
                                    Animation.ABSOLUTE, 0f,
                                    Animation.ABSOLUTE, offsetYfrom,
                                    Animation.ABSOLUTE, 0f);
                    pointsCircle.setTranslationY(-offsetYTo);
                    animationSet.addAnimation(translateAnimation);
                    ScaleAnimation scaleAnimation =
                            new ScaleAnimation(0.9f, 1f, 0.9f, 1f,
                                    pointsCirclesSection.getWidth()/2, pointsCirclesSection.getHeight()/2);
                    animationSet.addAnimation(scaleAnimation);
                    AlphaAnimation alphaAnim = new AlphaAnimation(0,1);
                    animationSet.addAnimation(alphaAnim);
                    pointsCircle.startAnimation(animationSet);

                    // The second-to-last child is the circle added just before this one; it fades
                    // to half opacity and stays that way.
                    View previousCircle = pointsCirclesSection.getChildAt(pointsCirclesSection.getChildCount() - 2);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.5f);
                    alphaAnimation.setDuration(1000);
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    previousCircle.startAnimation(alphaAnimation);
                }
            }
        }, delay);
    }

    /**
     * Plays the single-circle sound through the shared SoundUtils instance.
     */
    protected void playCircleSound() {
        SoundUtils.getInstance().play(this, R.raw.single);
    }

    /**
     * Initializes the details section for the current points session.
     */
    protected void initDetails() {
        // Initialize the recap header
        initRecapHeader();

        // Initialize the correct questions section
        initCorrectQuestionsSection();

        // Initialize the summary title section
        initSummaryTitleSection();

        // Initialize mastery level progress bar section
        initMasteryLevelSection();

        // The mastery and pace steps may set toShowStatisticsSection, so initDetails has to finish
        // before initPointsRecap reads it.
        initPaceSection();
    }

    /**
     * Initialize the correct questions section with:
     *     total number of skipped questions from the current practice session
     *     text for correct results from the current practice session
     */
    protected void initCorrectQuestionsSection() {
        // Correct counts only answered attempts, so correctness is never read for an unanswered
        // one.
        int numCorrectQuestions = 0;
        int numSolvedQuestions = 0;
        for (Attempt attempt : attempts) {
            if (attempt.is_answered.getValue()) {
                numSolvedQuestions ++;
                if (attempt.is_correct.getValue()) {
                    numCorrectQuestions ++;
                }
            }
        }

        // The ratio divides by all attempts, skipped ones included; 8 correct out of 10 gives 0.8,
        // which earns the nice-job header. With no attempts, 0/0 yields NaN and the check fails.
        double correctRatio = (double)numCorrectQuestions / (double)attempts.size();
        if( correctRatio >= 0.8 ) {
            pointsHeader.setText(getString(R.string.nice_job));
            headerSection.setVisibility(View.VISIBLE);
        }

        // Skipped means not answered; for example, 10 attempts with 7 answered show 3.
        Integer strValue = (Integer) (attempts.size() - numSolvedQuestions);
        if( strValue > 0 ){
            skipText.setVisibility(View.VISIBLE);
            skipText.setText(getString(R.string.num_skipped, strValue));
        }
        // The result is shown as correct over total, for example "7/10".
        pointsNumCorrect.setText(numCorrectQuestions + "/" + attempts.size());
    }

    /**
     * Empty here; as a protected method it can be overridden.
     */
    protected void initSummaryTitleSection() {
    }

    /**
     * Initializes the mastery level section of the recap.
     * It is shown if the lesson has a score.
     */
    protected void initMasteryLevelSection() {
        // mastery level section
        if (lesson != null) {
            // The mastery section shows only when the score manager returns a score for the
            // lesson.
            Integer userLessonActivityScore = ScoreManager.getInstance().getScore(lesson);
            if (userLessonActivityScore != null) {
                toShowStatisticsSection = true;
                // if there is a lesson score, show the circle progressbar
                masteryLevelSection.setVisibility(View.VISIBLE);
                // init color parts in circular progress bar
                ArrayList<Pair<Integer, Integer>> circularListColors = new ArrayList<>();
                circularListColors.add(new Pair<Integer, Integer>(33, ContextCompat.getColor(this, R.color.analytics_red)));
                circularListColors.add(new Pair<Integer, Integer>(66, ContextCompat.getColor(this, R.color.analytics_blue)));
                circularListColors.add(new Pair<Integer, Integer>(67, ContextCompat.getColor(this, R.color.analytics_green)));
                masteryLevelProgress.setMatrixColors(circularListColors);

                // The progress bar uses the same section score range as the difficulty tiers in
                // showPerformancePointsAnimations.
                int minSectionScore = getResources().getInteger(R.integer.section_min_score);
                int maxSectionScore = getResources().getInteger(R.integer.section_max_score);
                // init min score/ max score and progress from the lesson score
                masteryLevelProgress.setMinValue(minSectionScore,0);
                masteryLevelProgress.setMaxValue(maxSectionScore, 0);
                masteryLevelProgress.setProgress(userLessonActivityScore,0);
            }
        }
    }

    protected void initPaceSection() {
        // An attempt is measured when it was answered or has time recorded, so a skip with zero
        // time does not lower the average.
        int measuredQuestions = 0;
        float totalDuration = 0;
        for( Attempt attempt : attempts ) {
            if( attempt.is_answered.getValue() || attempt.duration.getValue() > 0 ) {
                measuredQuestions++;
                totalDuration += attempt.duration.getValue();
            }
        }
        int averageTime = -1;
        if( measuredQuestions > 0 ) {
            // Rounded mean time per measured attempt; for example, 45, 50 and 62 give 157 / 3 =
            // 52.3, rounded to 52.
            averageTime = Math.round(totalDuration / measuredQuestions);
        }


        // An averageTime of -1 means nothing was measured, so the pace section stays hidden.
        if( lesson != null && averageTime >= 0) {
            // Without a recommended time for the lesson's section, no pace is shown.
            Integer recommendedDuration = UserProgress.getInstance().getRecommendedTime(lesson.section.getId());
            if( recommendedDuration != null ) {
                toShowStatisticsSection = true;
                meanTimeSection.setVisibility(View.VISIBLE);

                // Shown as minutes and zero-padded seconds; for example, 125 becomes "2:05".
                String meanTimeText = (averageTime/60) + ":" + (String.format(Locale.US,"%02d", (averageTime % 60)));
                meanTime.setText(meanTimeText + " " + getResources().getString(R.string.minute));
              
                // determine the pace
                if( averageTime >= recommendedDuration*1.5 ) {
                    meanTime.setTextColor(ContextCompat.getColor(this, R.color.analytics_red));
                    paceIndicator.setText("(" + getString(R.string.pace_very_slow) + ")");
                    return;
                }
                if( averageTime >= recommendedDuration*1.1 ) {
                    meanTime.setTextColor(ContextCompat.getColor(this, R.color.analytics_blue));
                    paceIndicator.setText("(" + getString(R.string.pace_slow) + ")");
                    return;
                }
                if( averageTime >= recommendedDuration*0.9 ) {
                    meanTime.setTextColor(ContextCompat.getColor(this, R.color.analytics_green));
                    paceIndicator.setText("(" + getString(R.string.on_pace) + ")");
                    return;
                }
                if( averageTime >= recommendedDuration*0.5 ) {
                    meanTime.setTextColor(ContextCompat.getColor(this, R.color.analytics_blue));
                    paceIndicator.setText("(" + getString(R.string.pace_fast) + ")");
                    return;
                }
                meanTime.setTextColor(ContextCompat.getColor(this, R.color.analytics_red));
                paceIndicator.setText("(" + getString(R.string.pace_very_fast) + ")");
            }
        }
    }

    /**
     * Shows the "lesson finished" recap header when the current question set
     * is the last set of the lesson.
     */
    protected void initRecapHeader() {
        // lesson is non-null whenever questionSet is, since loadDebriefData sets both together.
        if (questionSet != null) {
            List<QuestionSet> questionSetList = QuestionSet.table.getBy(lesson);
            // The 1-based position of this set in the lesson's list. If the set is not found, it
            // stays 1, so a one-set lesson still gets the header.
            int positionSet = 1;
            for(int i = 0; i < questionSetList.size(); i++) {
                QuestionSet questionSet = questionSetList.get(i);
                if (questionSet.getIdValue().equals(this.questionSet.getIdValue())) {
                    positionSet = i + 1;
                    break;
                }
            }

            // Only the lesson's last set gets the lesson-finished header.
            if( positionSet == questionSetList.size() ) {
                headerSection.setVisibility(View.VISIBLE);
                recapHeader.setText(getString(R.string.lesson_finished));
            }
        }
    }

    protected void initButtons() {
        // With no lesson, no conditional button is shown.
        if (userLessonActivity == null) {
            return;
        }

        if( userLessonActivity.is_visited.getValue() ) {
            nextLessonButton.setVisibility(View.VISIBLE);
        }

        // The next-set button appears only while the lesson is not completed.
        if( !userLessonActivity.is_completed.getValue() ) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The next set is the one at the index equal to the number of completed sets;
                    // for example, with 5 sets and 2 completed, index 2 (the third set) opens.
                    // When every set is completed, the click does nothing.
                    List<QuestionSet> questionSets = QuestionSet.table.getBy(lesson);
                    // count the number of completed question sets.
                    HashMap<DbElement.DbProperty, Object> options = new HashMap<>();
                    options.put(UserQuestionSetActivity.properties.questionSet, questionSets);
                    options.put(UserQuestionSetActivity.properties.isCompleted, true);
                    // Counts the completed activity rows that belong to any of this lesson's sets.
                    int countCompleted = UserQuestionSetActivity.table.getIds().getBy(options).size();

                    if( countCompleted < questionSets.size() ) {
                        QuestionSet questionSet = questionSets.get(countCompleted);
                        goNextSet(questionSet);
                    }
                }
            });
        }
    }

    /**
     * Handle debrief button.
     * @param view the clicked view
     */
    public void showDebrief(View view){
        // Sends the analytics event before opening the review screen.
        sendReviewEvent();
        goToDebrief();
    }

    public void goToDebrief() {
        // The review screen receives the same session uuid, so it can load the same attempts.
        String sessionUuid = getIntent().getStringExtra(EXTRA_SESSION_UUID);
        Intent intent = getPracticeReviewIntent();

        // send the session uuid to the debrief.
        intent.putExtra(EXTRA_SESSION_UUID, sessionUuid);

        // Started for a result so that onActivityResult can grant the full-review bonus.
        startActivityForResult(intent, DEBRIEF_CODE);
    }

    /**
     * A factory that can be overridden to open a different review screen.
     */
    public Intent getPracticeReviewIntent() {
        return new Intent(this, PracticeReviewActivity.class);
    }

    public void sendReviewEvent() {
        // Analytics
        new AnalyticsEvent("Recap Screen").set("Button Type", "Debrief").send();
    }

    protected void showPopup() {
        // The popup is skipped when the activity is finishing, for example when the user left
        // before the posted callback ran.
        if( isFinishing() ) {
            return;
        }
        boolean showPoints = !getIntent().getBooleanExtra(EXTRA_NO_POINTS, false);
        if (showPoints && getUserInfo().needToShowPopup()) {
            getUserInfo().showPopup(getFragmentManager());
        }
    }

    public void redoSession(View view){
        sendRedoEvent();
        redoPractice();
    }

    public void startPractice(View view){
    }

    /**
     * Redo the session
     */
    public void redoPractice() {
        // Restarts the same question set. Finishing the recap keeps back navigation from returning
        // to it.
        Intent intent = new Intent(this, PracticeQuestionsActivity.class);
        intent.putExtra("question_set", questionSet);
        startActivity(intent);
        finish();
    }

    public void sendRedoEvent() {
        // Analytics
        new AnalyticsEvent("Recap Screen").set("Button Type", "Redo").send();
    }

    /**
     * Starts the practice of the given question set.
     * @param questionSet question set to practice
     */
    private void goNextSet(QuestionSet questionSet) {
        // Opens the chosen set the same way as redoPractice, and the recap closes.
        Intent intent = new Intent(this, PracticeQuestionsActivity.class);
        intent.putExtra("question_set", questionSet);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data is read only for a successful result from the review screen.
        if (requestCode == DEBRIEF_CODE && resultCode == RESULT_OK) {
            int numQuestionsReviewed = data.getIntExtra(NUM_QUESTIONS_REVIEWED, 0);
            // Bonus points for full debrief.
            if (numQuestionsReviewed == attempts.size()) {
                PointsSystem.getInstance().addPointsEvent(PointsEvent.PointsEvents.SET_QUESTIONS_REVIEWED, null);
                updateUserPoints(true);
                Toast.makeText(this, getString(R.string.extra_points_for_questions_reviewed), Toast.LENGTH_LONG).show();
            }
        }
    }
}

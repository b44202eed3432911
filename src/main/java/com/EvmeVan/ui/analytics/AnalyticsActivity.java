/*
 * Builds an analytics screen that lists every section as an expandable row. Each row has a header
 * with a score ring, a completion bar and a pace bar, a body listing the section's lessons, and a
 * footer arrow. updateActivity rebuilds all rows. It runs on resume only when attempt data changed
 * since the last build, and after either purchase result. Headers first get their static setup,
 * and half a second later updateProgress animates score, pace and completion into them by index. A
 * top panel fragment sits above the list, and its measured height sets the list's top margin,
 * which is kept across recreation through saved state. Tapping an open lesson opens practice,
 * while a locked one starts the purchase flow.
 */
package com.EvmeVan.ui.analytics;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.score.ScoreManager;
import com.EvmeVan.ui.billing.BillingInterface;
import com.EvmeVan.ui.billing.BillingManager;
import com.EvmeVan.ui.main.PracticeSelectorActivity;
import com.EvmeVan.ui.main.TopPanelFragment;
import com.EvmeVan.ui.view.AdvancedProgressBar;
import com.EvmeVan.ui.view.CircularProgressBar;
import com.EvmeVan.ui.view.LtgList;
import com.EvmeVan.ui.view.TimeEstimationBar;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AnalyticsActivity extends LtgActivity implements BillingInterface {

    private static final String KEY_TOP_PANEL_HEIGHT = "top_panel_height";
    /**
     * Above this many lessons in a section, the lesson body gets a fixed height (see
     * createLessonListItem).
     */
    private static final int MAX_LESSONS_TO_SHOW = 2;
    /**
     * Read from app resources when the class is loaded, so LtgApp must already have its instance
     * by then.
     */
    private static final int MIN_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.section_min_score);
    private static final int MAX_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.section_max_score);

    private int topPanelHeight;

    private ScoreManager.ScoreStatus scoreStatus;

    private List<Section> sections;
    private TopPanelFragment topPanel;
    private View topPanelContainer;
    private LtgList itemList;
    /**
     * Last Attempt table update that the screen reflects; starting at 0 makes the first resume
     * build the rows whenever the table reports a positive stamp.
     */
    private Long currentUpdateTime = 0L;

    public AnalyticsActivity() {
        // Fetched once when the activity object is constructed, before onCreate, and reused by
        // every rebuild.
        sections = Section.table.getAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_analytics);
        setTitle(getResources().getString(R.string.analytics));
        topPanelContainer = findViewById(R.id.top_panel_container);
        itemList = (LtgList)findViewById(R.id.item_list);
        itemList.setPaddingTop(0);
        itemList.setPaddingBottom(Util.convertToPixels(this, 8));
        initTopPanel(savedInstanceState);
        new AnalyticsEvent("Analytics page view").send();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: the first resume compares 0 with the table's stamp and builds; a later resume
        // with no new attempts keeps the current rows and their finished animations.
        if (currentUpdateTime < Attempt.table.getLastUpdate()) {
            currentUpdateTime = Attempt.table.getLastUpdate();
            updateActivity();
        }
    }


    protected void updateActivity(){

        // Cached in a field first because createSectionItem and createLessonItem read it while
        // building rows.
        scoreStatus = ScoreManager.getInstance().getScoreStatus();

        itemList.clear();
        // Rows are added in section order, which the delayed pass below relies on to pair header i
        // with section i.
        for (Section section : sections){

            View sectionItem = createSectionItem(section, itemList.getContainer());

            View lessonListItem = createLessonListItem(section,itemList.getContainer());

            View footer = crateFooterItem(itemList.getContainer());

            itemList.addItem(sectionItem, lessonListItem, footer);
        }

        // Runs 500 ms later on the main thread, after all rows exist, so the bars move from the
        // starting values set during creation to their real values.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                for (int i=0;i<sections.size();i++){
                    Section section = sections.get(i);
                    View sectionItem = itemList.getItemHeader(i);
                    updateProgress(section, sectionItem);
                }
            }
        }, 500);

        this.initTapEffects();
    }



    private void updateProgress(Section section, View sectionItem) {

        Integer score = ScoreManager.getInstance().getScore(section);

        // A missing pace becomes 0, so the time bar animates to its start.
        Integer pace = getUserProgress().getMeanDuration(section);
        if (pace == null) pace = 0;

        // Gathers the question sets of every lesson in the section, then counts the user's
        // completed activities among them.
        List<Lesson> lessons = Lesson.table.getIds().getBy(section);
        List<QuestionSet> questionSets = QuestionSet.table.getIds().getBy(QuestionSet.properties.lesson, lessons);

        // count completed question sets
        Map<DbElement.DbProperty, Object> filters = new HashMap<>();
        filters.put(UserQuestionSetActivity.properties.questionSet, questionSets);
        filters.put(UserQuestionSetActivity.properties.isCompleted, true);

        double completedQuestionSetsCount = UserQuestionSetActivity.table.getBy(filters).size();

        double questionSetsCount = questionSets.size();

        // Example: 3 of 4 completed gives round(75.0) = 75. A section with no question sets
        // computes 0.0 / 0.0, which is NaN, and Math.round turns that into 0.
        int progress = (int) Math.round(100.0 * completedQuestionSetsCount / questionSetsCount);

        // Uses the same three conditions as createSectionItem; when any of them fails, the ring
        // keeps its N/A title and is not animated.
        if(score != null && scoreStatus == ScoreManager.ScoreStatus.STABLE && Attempt.table.getIds().getBy(section).size() > 0){
            CircularProgressBar circularPB = (CircularProgressBar) sectionItem.findViewById( R.id.circular_pb);
            circularPB.setProgressWithAnimationAndFade(score,1000,0);
        }

        TimeEstimationBar timeEstimationBar = (TimeEstimationBar) sectionItem.findViewById(R.id.timeEstimationBar);
        timeEstimationBar.setProgressWithAnimation(pace,1000);
        AdvancedProgressBar percentageProgressPB = (AdvancedProgressBar) sectionItem.findViewById( R.id.percentage_progress_pb);
        percentageProgressPB.setProgress(progress, 1000);
    }

    private void initTapEffects() {

        // The footer arrow turns from 0 to 180 degrees on expand and from 180 to 360 on collapse,
        // around its own center; setFillAfter keeps the final angle once the animation ends.
        itemList.addOnItemSelectedListener(new LtgList.OnItemSelected() {

            @Override
            public void startExpanded(int itemIndex) {
                View footer = itemList.getItemFooter(itemIndex);
                ImageView arrowImage = (ImageView) footer.findViewById(R.id.img_collapseList);

                RotateAnimation rotate = new RotateAnimation(0, 180,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotate.setInterpolator(new AccelerateDecelerateInterpolator());
                rotate.setFillAfter(true);
                rotate.setDuration(Math.round(600));

                arrowImage.startAnimation(rotate);
            }

            @Override
            public void startCollapse(int itemIndex) {
                View footer = itemList.getItemFooter(itemIndex);
                ImageView arrowImage = (ImageView) footer.findViewById(R.id.img_collapseList);

                RotateAnimation rotate = new RotateAnimation(180, 360,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotate.setInterpolator(new AccelerateDecelerateInterpolator());
                rotate.setFillAfter(true);
                rotate.setDuration(Math.round(600));

                arrowImage.startAnimation(rotate);
            }

            @Override
            public void endExpanded(int itemIndex) {

            }

            @Override
            public void endCollapse(int itemIndex) {

            }

        });

    }

    protected void initTopPanel(Bundle savedInstanceState) {
        // After recreation with a measured height, only the margin is reapplied. The fragment
        // manager restores the earlier top panel fragment itself, so no new one is added and
        // topPanel stays null on this path.
        if(savedInstanceState != null){
            topPanelHeight = savedInstanceState.getInt(KEY_TOP_PANEL_HEIGHT);
            if(topPanelHeight > 0) {
                ViewGroup.MarginLayoutParams itemListLayoutParams = (ViewGroup.MarginLayoutParams) itemList.getLayoutParams();
                itemListLayoutParams.setMargins(0,topPanelHeight,0,0);
                return;
            }
        }

        topPanel = TopPanelFragment.newInstance(true);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.top_panel_container,topPanel);
        ft.commit();

        // The panel's height is known only after layout, so a one-shot global layout listener
        // reads it and removes itself, to avoid running again on every layout pass.
        topPanelContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                topPanelContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                topPanelHeight = topPanel.getHeight();
                ViewGroup.MarginLayoutParams itemListLayoutParams = (ViewGroup.MarginLayoutParams) itemList.getLayoutParams();
                itemListLayoutParams.setMargins(0, topPanelHeight, 0, 0);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that initTopPanel can skip the layout wait after recreation; a saved 0, from
        // recreation before the first layout, makes it add the panel again.
        outState.putInt(KEY_TOP_PANEL_HEIGHT,topPanelHeight);
    }

    protected View createSectionItem(final Section section, ViewGroup root) {
        View sectionItem = getLayoutInflater().inflate(R.layout.analytics_main_item, root, false);
        String sectionTitle = section.title.getValue();
        try {
            // Turns the title into a drawable field name: commas are dropped, each run of spaces,
            // hyphens and ampersands becomes one underscore, and the result is lower-cased. For
            // example, "Math - No Calc" becomes "math_no_calc". getInt reads a static field, so
            // its argument is ignored.
            Field img = R.drawable.class.getField(sectionTitle.replaceAll(",", "").replaceAll("[- &]+", "_").toLowerCase(Locale.US));
            ((ImageView)sectionItem.findViewById(R.id.section_icon)).setImageResource(img.getInt(img));
        } catch (Exception e) {
            // Any failure, such as no drawable by that name, is only logged, and the icon keeps
            // whatever the layout sets.
            Log.e("Ready4", "error to load drawable field: " + e.getMessage());
        }
        ((TextView)sectionItem.findViewById(R.id.section_title)).setText(sectionTitle);

        CircularProgressBar circularPB = (CircularProgressBar) sectionItem.findViewById(R.id.circular_pb);
        ArrayList<Pair<Integer, Integer>> circularListColors = new ArrayList<>();
        // Pairs of score value and color are handed to the ring; the same list is built for lesson
        // rings in createLessonItem.
        circularListColors.add(new Pair<>(33, ContextCompat.getColor(this,R.color.analytics_red)));
        circularListColors.add(new Pair<>(66, ContextCompat.getColor(this,R.color.analytics_blue)));
        circularListColors.add(new Pair<>(67, ContextCompat.getColor(this,R.color.analytics_green)));
        circularPB.setMatrixColors(circularListColors);
        circularPB.setMinValue(MIN_SCORE, 0);
        circularPB.setMaxValue(MAX_SCORE,0);
        Integer score = ScoreManager.getInstance().getScore(section);
        // N/A is shown when there is no score, the score status is not stable, or the section has
        // no attempts. Otherwise the ring starts at MIN_SCORE with an empty title, and
        // updateProgress later animates it to the score.
        if(score == null || scoreStatus != ScoreManager.ScoreStatus.STABLE  || Attempt.table.getIds().getBy(section).size() == 0) {
            circularPB.setTitleColor(ContextCompat.getColor(this, R.color.analytics_border));
            circularPB.setTitle(getResources().getString(R.string.NotApplicable));
        } else {
            circularPB.setProgress(MIN_SCORE, 0);
            circularPB.setTitle("");
        }

        AdvancedProgressBar percentageProgressPB = (AdvancedProgressBar) sectionItem.findViewById(R.id.percentage_progress_pb);
        // Starts at 0; updateProgress later animates the real completion percentage.
        percentageProgressPB.setProgress(0);
        percentageProgressPB.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_progress_bar_ltgray_border));

        TimeEstimationBar timeEstimationBar = (TimeEstimationBar) sectionItem.findViewById(R.id.timeEstimationBar);
        this.initTimeEstimationData(section, timeEstimationBar);

        return sectionItem;
    }

    private void initTimeEstimationData(Section section, TimeEstimationBar timeEstimationBar) {
        Integer recommendedGoal = UserProgress.getInstance().getRecommendedTime(section.getIdValue());
        // Example with no recommendation, so 100 is used: the thresholds are 50, 90, 110, 150 and
        // 151, and the bar's maximum is 200. Casting to int truncates; a recommendation of 7 gives
        // a first threshold of 3.
        if (recommendedGoal == null) recommendedGoal = 100;
        int veryFast = (int)(recommendedGoal * 0.5);
        int fast = (int)(recommendedGoal * 0.9);
        int goal = (int)(recommendedGoal * 1.1);
        int slow = (int)(recommendedGoal * 1.5);

        timeEstimationBar.setMaxSec(recommendedGoal * 2);

        ArrayList<Pair<Integer, Integer>> timeListColors = new ArrayList<>();
        timeListColors.add(new Pair<>(veryFast, ContextCompat.getColor(getApplicationContext(), R.color.analytics_red)));
        timeListColors.add(new Pair<>(fast, ContextCompat.getColor(getApplicationContext(), R.color.analytics_blue)));
        timeListColors.add(new Pair<>(goal, ContextCompat.getColor(getApplicationContext(),R.color.analytics_green)));
        timeListColors.add(new Pair<>(slow, ContextCompat.getColor(getApplicationContext(),R.color.analytics_blue)));
        // The thresholds go in ascending order, and green is paired with the one just above the
        // recommended value.
        timeListColors.add(new Pair<>(slow + 1, ContextCompat.getColor(getApplicationContext(),R.color.analytics_red)));
        timeEstimationBar.setThumbColors(timeListColors);
    }

    private View createLessonListItem(final Section section, ViewGroup root) {

        View view = getLayoutInflater().inflate(R.layout.component_analytics_lesson_list, root, false);
        LinearLayout lessonsContainer = (LinearLayout) view.findViewById(R.id.lessons_container);
        List<Lesson> lessons = Lesson.table.getBy(section);
        for (final Lesson lesson : lessons) {
            // The list position, via indexOf, supplies the lesson's number in its header.
            int index = lessons.indexOf(lesson);
            View lessonItem  = createLessonItem(lesson,index, lessonsContainer);
            lessonsContainer.addView(lessonItem);

            lessonItem.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Openness is checked at tap time, so a lesson unlocked after the rows were
                    // built opens without a rebuild.
                    if (UserProgress.getInstance().isOpen(lesson)){
                        Intent intent = new Intent(AnalyticsActivity.this, PracticeSelectorActivity.class);
                        intent.putExtra("lesson_id", lesson.getIdValue());
                        startActivity(intent);
                    }else {
                        BillingManager.getInstance().startPurchaseActivity(AnalyticsActivity.this, BillingManager.PurchaseSource.Analytics);
                    }
                }

            });

            lessonItem.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops the outer list from intercepting this gesture, so the touch stays with
                    // the lesson row; returning false still lets the click listener run.
                    itemList.requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }

        // More than two lessons fixes the body height to the display height minus
        // Util.convertToPixels(this, 450). For example, 1920 minus 1350 gives 570. With two or
        // fewer lessons, the layout's own height is kept.
        if (lessons.size() > MAX_LESSONS_TO_SHOW) {
            final Point point = new Point();

            getWindowManager().getDefaultDisplay().getSize(point);
            // Inflating with a root, even without attaching, gives the view layout params, so
            // getLayoutParams is not null here.
            view.getLayoutParams().height = point.y - Util.convertToPixels(this, 450);
        }

        return view;

    }
    
    private View createLessonItem(Lesson lesson, int lessonIndex, ViewGroup root) {

        View lessonItem = getLayoutInflater().inflate(R.layout.analytics_sub_item, root, false);
        String lessonTitle = lesson.title.getValue();
        String prefix = this.getResources().getString(R.string.lesson_header);
        ((TextView)lessonItem.findViewById(R.id.lesson_header)).setText(prefix+" "+(lessonIndex+1));
        ((TextView)lessonItem.findViewById(R.id.lesson_subject)).setText(lessonTitle);

        CircularProgressBar lessonCircularProgressBar = (CircularProgressBar) lessonItem.findViewById(R.id.lessonCircularPB);

        ArrayList<Pair<Integer, Integer>> circularListColors = new ArrayList<>();
        circularListColors.add(new Pair<>(33, ContextCompat.getColor(this, R.color.analytics_red)));
        circularListColors.add(new Pair<>(66, ContextCompat.getColor(this,R.color.analytics_blue)));
        circularListColors.add(new Pair<>(67, ContextCompat.getColor(this,R.color.analytics_green)));
        lessonCircularProgressBar.setMatrixColors(circularListColors);
        lessonCircularProgressBar.setMinValue(MIN_SCORE, 0);
        lessonCircularProgressBar.setMaxValue(MAX_SCORE, 0);

        Integer lessonScore = ScoreManager.getInstance().getScore(lesson);
        Map<DbElement.DbProperty, Object> filters = new HashMap<>();
        List<QuestionSet> questionSets = QuestionSet.table.getIds().getBy(lesson);
        filters.put(UserQuestionSetActivity.properties.questionSet, questionSets);
        filters.put(UserQuestionSetActivity.properties.isCompleted, true);
        double completedQuestionSetsCount = UserQuestionSetActivity.table.getBy(filters).size();

        // N/A is shown when the score status is not stable, or when the lesson has question sets
        // but none completed. A lesson with no sets, or with some completed, falls through to its
        // score or to done.
        if( (scoreStatus != ScoreManager.ScoreStatus.STABLE)  || (completedQuestionSetsCount <= 0 && questionSets.size() != 0)) {

            lessonCircularProgressBar.setTitleColor(ContextCompat.getColor(this, R.color.analytics_border));
            lessonCircularProgressBar.setTitle(getResources().getString(R.string.NotApplicable));

        } else {
            if (lessonScore != null) {
                lessonCircularProgressBar.setProgress(lessonScore,0);
            } else {
                // With no score available, the ring is drawn green and titled done instead of
                // showing a number.
                lessonCircularProgressBar.setBackgroundColor(1, ContextCompat.getColor(this,R.color.analytics_green));
                lessonCircularProgressBar.setTitleColor(ContextCompat.getColor(this,R.color.analytics_green));
                lessonCircularProgressBar.setTitle(getResources().getString(R.string.done_simple));
            }
        }

        // Locked lessons get a lock icon, matching the click listener, which sends them to
        // purchase.
        if(!UserProgress.getInstance().isOpen(lesson)) {
            ((ImageView)lessonItem.findViewById(R.id.continue_lock_icon)).setImageResource(R.drawable.lock_analytics);
        }

        return lessonItem;
    }

    private View crateFooterItem(ViewGroup container){
        return getLayoutInflater().inflate(R.layout.analytics_footer, container, false);
    }

    @Override
    public void userHasPurchased(){
        // Rebuilds every row so lock icons and scores reflect the purchase just made.
        this.updateActivity();
    }

    @Override
    public void purchaseNotValid() {
        // Also rebuilds, so rows reflect the current purchase state after a rejected purchase.
        updateActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 2435, the whole activity is recreated rather than only its rows
        // rebuilt.
        if (requestCode == 2435) {
            this.recreate();
        }
    }

}

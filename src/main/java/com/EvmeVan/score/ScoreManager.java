/*
 * Computes, caches and reports the app's scores (total, per category, per section and per lesson),
 * and judges how stable they are. A lazily created singleton reads boolean resources to decide how
 * the total is formed and which algorithm scores the elements. Calculations run on a thread pool
 * through AsyncTask and store their result in the shared scoresData field. They then push the
 * scores to analytics profile attributes and notify listeners. Getters start a blocking
 * calculation only when no result exists yet, while getScoreStatus queries the attempt table
 * directly.
 */
package com.EvmeVan.score;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.EvmeVan.R;
import com.EvmeVan.adaptive.AdaptiveManager;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class ScoreManager {

    /**
     * clear() resets this to null, so the next getInstance builds a new instance that rereads the
     * resource flags.
     */
    private static ScoreManager scoreManager;
    private ScoreAlgorithm scoreAlgorithm;
    private TotalScoreType totalScoreType;
    /**
     * Callers waiting for an asynchronous calculation; a non-empty set means a calculation is
     * already running, and callToListeners empties it.
     */
    private Set<OnScoresCalculateListener> listeners;
    /**
     * Latest result, null until the first calculation finishes; getters treat null as the signal
     * to calculate, and later calls reuse it until calculateScores runs again.
     */
    private ScoreAlgorithm.ScoresData scoresData;

    /**
     * The sum flag is tested before the average flag, so if both are true the total is a sum; with
     * neither, the algorithm computes the total itself.
     */
    private ScoreManager() {
        Resources resources = LtgApp.getInstance().getResources();
        if (resources.getBoolean(R.bool.ltg_property_is_total_score_sum)) {
            totalScoreType = TotalScoreType.SUM_CATEGORIES;
        } else if (resources.getBoolean(R.bool.ltg_property_is_total_score_average)) {
            totalScoreType = TotalScoreType.AVERAGE_CATEGORIES;
        } else {
            totalScoreType = TotalScoreType.SEPARATE_CALCULATION;
        }
        if (resources.getBoolean(R.bool.ltg_property_adaptive)){
            scoreAlgorithm = AdaptiveManager.getInstance();
        } else {
            scoreAlgorithm = new BaseScoreAlgorithm();
        }
        listeners = new HashSet<>();
    }

    public static synchronized ScoreManager getInstance() {
        if (scoreManager == null) {
            scoreManager = new ScoreManager();
        }
        return scoreManager;
    }

    public static void clear() {
        scoreManager = null;
        // Also resets the adaptive algorithm's singleton, which this instance may hold as its
        // scoreAlgorithm.
        AdaptiveManager.clear();
    }

    public enum TotalScoreType {
        SUM_CATEGORIES,
        AVERAGE_CATEGORIES,
        SEPARATE_CALCULATION
    }

    public TotalScoreType getTotalScoreType() {
        return totalScoreType;
    }

    /**
     * The listener fires on the worker thread after scoresData is assigned, so once the latch
     * opens the field holds this run's result; if the wait is interrupted, whatever scoresData
     * holds at that moment is returned, possibly null.
     */
    public ScoreAlgorithm.ScoresData calculateScores() {
        // Runs its own calculation and waits for it on the calling thread.
        final CountDownLatch calculateSignal = new CountDownLatch(1);
        calculateScores(new OnScoresCalculateListener() {
            @Override
            public void onScoresCalculate(@NonNull ScoreAlgorithm.ScoresData scoresData) {
                calculateSignal.countDown();
            }
        }, true);
        try {
            calculateSignal.await();
        } catch (InterruptedException e) {
        }
        return scoresData;
    }

    /**
     * The listener is called later on the main thread through onPostExecute.
     */
    public void calculateScores(OnScoresCalculateListener listener) {
        calculateScores(listener, false);
    }

    /**
     * Synchronized so that adding listeners and deciding whether to start a task cannot interleave
     * with callToListeners clearing the set.
     */
    public synchronized void calculateScores(final OnScoresCalculateListener listener,
                                             final boolean sameThread) {
        if (!sameThread) {
            listeners.add(listener);
        }

        // start a calculation only if none is already running; waiting listeners get the same result.
        // A blocking caller always gets its own calculation, delivered on the worker thread.
        if (sameThread || listeners.size() == 1) {
            // Runs on Util.THREAD_POOL_EXECUTOR rather than AsyncTask's default executor, so it is
            // not queued behind other AsyncTasks on that default executor.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // scoresData must be assigned before updateScoresAnalytics, which reads scores
                    // through calculateScoresIfNeed. If scoresData were still null there, the
                    // blocking call would start a further calculation and wait for it.
                    final ScoreAlgorithm.ScoresData data = scoreAlgorithm.calculateScores(
                            totalScoreType == TotalScoreType.SEPARATE_CALCULATION);

                        // calculate sum of category scores
                    if (totalScoreType != TotalScoreType.SEPARATE_CALCULATION) {
                        // Example: scores {A:40, B:60, C:null}, 4 categories in the table, default
                        // 30; the loop gives sum 100 over 2; SUM_CATEGORIES adds 2*30 for a total
                        // of 160, while AVERAGE_CATEGORIES gives 100/2 = 50.
                        int sumCategoriesForScore = 0;
                        int numCategoriesForScore = 0;
                        for (Integer categoryScore :data.categoryToScore.values()){
                            if (categoryScore != null) {
                                sumCategoriesForScore += categoryScore;
                                ++numCategoriesForScore;
                            }
                        }
                        // if we need sum of all categories in db, then if some category has no score we will
                        // add default score for it
                        if (totalScoreType == TotalScoreType.SUM_CATEGORIES){
                            // Only SUM_CATEGORIES fills unscored categories with the default
                            // score; averaging uses just the categories that have a score.
                            int totalNumCategories = Category.table.getCount();
                            if (totalNumCategories > numCategoriesForScore) {
                                int defaultScore = LtgApp.getInstance().getResources().
                                        getInteger(R.integer.category_default_score);
                                sumCategoriesForScore += ((totalNumCategories - numCategoriesForScore) * defaultScore);
                                numCategoriesForScore = totalNumCategories;
                            }
                        }
                        // When the sum stays 0, for example when no category has a score and no
                        // defaults were added, the total returned by the algorithm is kept.
                        // Averages use integer division, so 101/2 gives 50.
                        if (sumCategoriesForScore > 0){
                            data.totalScore = sumCategoriesForScore;
                            if (totalScoreType == TotalScoreType.AVERAGE_CATEGORIES) {
                                data.totalScore /= numCategoriesForScore;
                            }
                        }
                    }
                    scoresData = data;
                    // Runs on the worker thread, so analytics is up to date before any listener is
                    // told of the result.
                    updateScoresAnalytics();
                    // The blocking caller may be waiting on the main thread, where onPostExecute
                    // could never run, so its listener is called here on the worker thread.
                    if (sameThread && listener != null) {
                        listener.onScoresCalculate(data);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Blocking callers were already served in doInBackground; here only the queued
                    // asynchronous listeners are called, on the main thread.
                    if (!sameThread) {
                        callToListeners();
                    }
                }
            }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A null score removes its attribute instead of setting it, so a previous value does not
     * linger in the profile. Category attributes are keyed by title and section attributes by
     * abbreviated title, and section attributes are written only in adaptive mode.
     */
    private void updateScoresAnalytics(){
        boolean isAdaptive = LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_adaptive);
        String testScoreName = isAdaptive ? "Adaptive Score Test" : "Current Score";
        String scorePrefix = isAdaptive ? "Adaptive Score " : "Current Score - ";

        AnalyticsEvent event = new AnalyticsEvent("");
        // Set total score
        Integer totalScore = getInstance().getTotalScore();
        if (totalScore != null){
            event.setProfileAttribute(testScoreName, totalScore);
        } else {
            event.removeProfileAttribute(testScoreName);
        }
        // Set category scores
        for (Category category: Category.table.getAll()){
            Integer score = getInstance().getScore(category);
            String propertyName = scorePrefix + category.title.getValue();
            if (score != null) {
                event.setProfileAttribute(propertyName, score);
            } else {
                event.removeProfileAttribute(propertyName);
            }
        }
        // Set section scores
        if (isAdaptive) {
            for (Section section : Section.table.getAll()) {
                Integer score = getInstance().getScore(section);
                String propertyName = scorePrefix + Util.getAbbreviation(section.title.getValue());
                if (score != null) {
                    event.setProfileAttribute(propertyName, score);
                } else {
                    event.removeProfileAttribute(propertyName);
                }
            }
        }
        AnalyticsEvent.flush();
    }

    /**
     * A listener that throws is skipped so the rest still get the result. Clearing the set brings
     * its size back to 0, so the next asynchronous call starts a new calculation. A listener added
     * after the worker finished but before this ran gets that same result.
     */
    private synchronized void callToListeners() {
        for (OnScoresCalculateListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onScoresCalculate(scoresData);
                } catch (Exception ignored) {
                }
            }
        }
        listeners.clear();
    }

    /**
     * Blocks the calling thread until the first calculation completes if no result exists; the
     * returned value is null when no total was computed.
     */
    @Nullable
    public Integer getTotalScore() {
        calculateScoresIfNeed();
        return scoresData.totalScore;
    }

    @Nullable
    public Integer getCategoryScore(String categoryId) {
        calculateScoresIfNeed();
        // Returns null for an id the algorithm gave no score.
        return scoresData.categoryToScore.get(categoryId);
    }

    @Nullable
    public Integer getSectionScore(String sectionId) {
        calculateScoresIfNeed();
        return scoresData.sectionToScore.get(sectionId);
    }

    @Nullable
    public Integer getLessonScore(String lessonId) {
        calculateScoresIfNeed();
        return scoresData.lessonToScore.get(lessonId);
    }

    /**
     * Values produced by getScoreStatus, checked in the order in which it returns them.
     */
    public enum ScoreStatus {
        STABLE,
        NO_ATTEMPTS,
        NOT_ENOUGH_ATTEMPTS,
        NOT_ALL_CATEGORIES_HAVE_STABLE_SCORE
    }

    /**
     * A null element yields the total score. The class test is an exact match, so an element of
     * any other class, subclasses included, yields null.
     */
    @Nullable
    public Integer getScore(DbElement element) {
        calculateScoresIfNeed();
        return element == null ? scoresData.totalScore :
                element.getClass() == Category.class ? scoresData.categoryToScore.get(element.getIdValue()) :
                        element.getClass() == Section.class ? scoresData.sectionToScore.get(element.getIdValue()) :
                                element.getClass() == Lesson.class ? scoresData.lessonToScore.get(element.getIdValue()) :
                                        null;
    }

    /**
     * Checks run from strongest to weakest: no attempts at all, then any initial-test or quiz
     * attempt with status 6, then question-set coverage of categories, then per-category attempt
     * counts. Anything that falls through, including empty query results, ends as
     * NOT_ENOUGH_ATTEMPTS.
     */
    public ScoreStatus getScoreStatus() {
        ScoreStatus status;
        if (Attempt.table.getCount() == 0) {
            status = ScoreStatus.NO_ATTEMPTS;
        } else {
            Attempt properties = Attempt.properties;
            String query =
                    "select count(*) from " + Attempt.table +
                            " where " + properties.source_type + " in (" +
                            Attempt.SourceType.InitialTest.ordinal() + "," +
                            Attempt.SourceType.Quiz.ordinal() + ")" + " and " +
                            properties.status + " = 6";
            // A single qualifying initial-test or quiz attempt is enough to call the score STABLE.
            Cursor cursor = LtgDatabase.getInstance().getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0) > 0) {
                        cursor.close();
                        return ScoreStatus.STABLE;
                    }
                }
                cursor.close();
            }

            // When this flag is false, partial coverage is enough for the next two checks.
            boolean isRequestAllCategories = LtgApp.getInstance().getResources().getBoolean(
                    R.bool.adaptive_score_request_all_categories);
            int numCategories = Category.table.getCount();
            // also check that all categories have stable question set
            query = "select distinct " + properties.section + " from " + Attempt.table + " where " +
                    properties.status + " = 6 and " +
                    properties.source_type + " = " + Attempt.SourceType.QuestionSet.ordinal();
            // Maps each section that has a question-set attempt with status 6 to its category; the
            // set removes duplicates when several sections share one category. Sections with no
            // category are skipped.
            cursor = LtgDatabase.getInstance().getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int sectionIndex = cursor.getColumnIndex(properties.section.getName());
                    Set<String> categoryIds = new HashSet<>();
                    do {
                        String sectionId = cursor.getString(sectionIndex);
                        Section section = Section.table.getById(sectionId);
                        if (section != null && !TextUtils.isEmpty(
                                section.category.getStringValue())) {
                            categoryIds.add(section.category.getStringValue());
                        }
                    } while (cursor.moveToNext());
                    // Example: 3 categories and sections covering only {A, B}; with the flag true
                    // this is not stable and the next check runs. With the flag false, any
                    // returned row is enough, even one whose section has no category.
                    if (categoryIds.size() == numCategories || !isRequestAllCategories) {
                        cursor.close();
                        return ScoreStatus.STABLE;
                    }
                }
                cursor.close();
            }

            // Count the attempts per category. A category with at least 5 attempts counts as studied.
            // If there are at least 15 attempts in total but not enough studied categories,
            // the score is not yet stable for all categories.
            query =
                    "select distinct " + properties.section + ", count(" + properties.section + ")" +
                            " from " + Attempt.table + " where " + properties.status + " = 6" +
                            " group by " + properties.section;
            // Rows come one per section with its attempt count, and are folded into per-category
            // totals below.
            cursor = LtgDatabase.getInstance().getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Map<String, Integer> categoryToCount = new HashMap<>();
                    int sectionIndex = cursor.getColumnIndex(properties.section.getName());
                    int countIndex = cursor.getColumnIndex("count(" + properties.section + ")");
                    do {
                        String sectionId = cursor.getString(sectionIndex);
                        int sectionCount = cursor.getInt(countIndex);
                        Section section = Section.table.getById(sectionId);
                        if (section != null && !TextUtils.isEmpty(
                                section.category.getStringValue())) {
                            String categoryId = section.category.getStringValue();
                            Integer categoryCount = categoryToCount.get(categoryId);
                            if (categoryCount != null) {
                                // Example: sections S1 (A, 3) and S2 (A, 2) give A 5, which counts
                                // as studied, while S3 (B, 4) gives B 4, which does not.
                                sectionCount += categoryCount;
                            }
                            categoryToCount.put(categoryId, sectionCount);
                        }
                    } while (cursor.moveToNext());
                    int numStudiedCategories = 0;
                    int numSolvedQuestions = 0;
                    // numSolvedQuestions counts only attempts whose section maps to a category.
                    for (Integer categoryNumSolvedQuestions: categoryToCount.values()) {
                        numSolvedQuestions += categoryNumSolvedQuestions;
                        if (categoryNumSolvedQuestions >= 5){
                            ++numStudiedCategories;
                        }
                    }
                    // all categories studied, or at least one when not all categories are required
                    if (numStudiedCategories == numCategories || numStudiedCategories > 0 && !isRequestAllCategories) {
                        cursor.close();
                        return ScoreStatus.STABLE;
                    }
                    // Continuing the example with 2 categories and the flag true: 1 of 2 studied
                    // and a total of 9 is below 15, so the result is NOT_ENOUGH_ATTEMPTS.
                    if (numSolvedQuestions >= 15) {
                        cursor.close();
                        return ScoreStatus.NOT_ALL_CATEGORIES_HAVE_STABLE_SCORE;
                    }
                }
                cursor.close();
            }
            status = ScoreStatus.NOT_ENOUGH_ATTEMPTS;
        }
        return status;
    }

    /**
     * Triggers the blocking calculation only when there is no result yet; an existing result is
     * never refreshed here.
     */
    private void calculateScoresIfNeed() {
        if (scoresData == null) {
            calculateScores();
        }
    }

    /**
     * Package-private, so listeners can only be supplied from within this package.
     */
    interface OnScoresCalculateListener {
        void onScoresCalculate(@NonNull ScoreAlgorithm.ScoresData scoresData);
    }

}

/*
 * Keeps one in-memory record of the user's progress, built from stored attempts: per-section and
 * per-source-type counts of solved questions, mean answer durations, and a recommended pace per
 * section. update() rebuilds these values, has ScoreManager compute scores, then writes the total
 * and per-category scores into the application UserTest record and flushes it. It also works out
 * which lessons and quizzes are free by walking SnakeElement rows up to a lock index, and marks a
 * lesson visited or completed from its flashcard and question set activity. The maps are empty
 * until update() or restoreFromBundle() fills them, and clear() replaces the whole instance.
 */
package com.EvmeVan.user;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.EvmeVan.analytics.TweakManager;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.FlashcardSet;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.QuestionMeta;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.content.SnakeElement;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.db.user.UserFlashcardSetActivity;
import com.EvmeVan.db.user.UserLessonActivity;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.score.ScoreManager;
import com.EvmeVan.ui.billing.BillingManager;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserProgress {
    private static UserProgress userProgress = null;
    /**
     * Outer key is a section id; the inner map goes from question id to the number of that
     * question's attempts with a positive duration.
     */
    private HashMap<String, HashMap<String, Integer>> sectionIdToSolvedQuestions = new HashMap<>();
    /**
     * Same counts as the section map, but grouped by the attempt's source type.
     */
    private HashMap<Attempt.SourceType, HashMap<String, Integer>> sourceTypeToSolvedQuestions = new HashMap<>();
    private HashMap<String, Integer> sectionIdToMeanDuration = new HashMap<>();
    private HashMap<String, Integer> sectionRecommendedPace = new HashMap<>();
    /**
     * Ids of elements open without a purchase; isOpen() rebuilds it whenever it is empty.
     */
    private HashSet<String> freeElements = new HashSet<>();
    /**
     * Null until updateProgress() sees at least one attempt or a bundle is restored.
     */
    private Integer totalMeanDuration;

    public enum QuestionDifficulty {
        VERY_EASY,
        EASY,
        MEDIUM,
        HARD,
        VERY_HARD;

        //Our database takes difficulty values, but we want a enum representing
        // different difficulties - this method takes the difficulty value and returns
        // the corresponding enum
        public static QuestionDifficulty getQuestionDifficulty(int difficulty) {
            // The ranges are contiguous, so every int maps to exactly one value: 400 gives
            // VERY_EASY, 500 EASY, 549 MEDIUM, 550 HARD and 700 VERY_HARD.
            return difficulty <= 400 ? VERY_EASY :
                    difficulty > 400 && difficulty <= 500 ? EASY :
                    difficulty > 500 && difficulty < 550 ? MEDIUM :
                    difficulty >= 550 && difficulty < 700 ? HARD : VERY_HARD;
        }
    }


    private UserProgress() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards until clear()
     * replaces it.
     */
    public static UserProgress getInstance() {
        if (userProgress == null) {
            userProgress = new UserProgress();
        }
        return userProgress;
    }

    //Reset Singleton
    public static void clear() {
        // Callers that still hold the old reference keep the old data; new getInstance() calls see
        // empty maps.
        userProgress = new UserProgress();
    }

    @Nullable
    public Integer getRecommendedTime(String section) {
        // Null when no attempt for that section id has been processed.
        return sectionRecommendedPace.get(section);
    }

    //Returns true if a question has been answered before for the given source type
    public Boolean isSolved(String questionUri, Attempt.SourceType sourceType) {
        // A question lands in the inner map only through an attempt with a positive duration, so
        // zero-duration attempts never make it count as solved.
        return sourceTypeToSolvedQuestions.containsKey(sourceType)
                && sourceTypeToSolvedQuestions.get(sourceType).containsKey(questionUri);
    }

    //Returns all solved questions for all sources
    public HashMap<String,Integer> getSolvedQuestionIds(){
        // If one question id appears under several sections, putAll keeps the count from whichever
        // section is visited last, and HashMap key order is unspecified.
        HashMap<String,Integer> result = new HashMap<>();
        for (String key : sectionIdToSolvedQuestions.keySet()) {
            HashMap<String, Integer> solvedQuestions = sectionIdToSolvedQuestions.get(key);
            result.putAll(solvedQuestions);
        }
        return result;
    }

    //Returns mean duration for a section
    @Nullable
    public Integer getMeanDuration(Section section){
        // Null when the section had no attempts in the last update.
        return sectionIdToMeanDuration.get(section.getIdValue());
    }

    //method that calculates all scores (per category and total), progress and the mean duration needed to solve a question.
    public void update() {
        // Order matters: the totals step reads scores from ScoreManager, so calculateScores() must
        // run first.
        updateProgress();
        ScoreManager.getInstance().calculateScores();
        updateAndSendTotalScores();
    }

    private void updateProgress() {
        List<Attempt> attempts = Attempt.table.getAll();
        // With no attempts the earlier maps are kept as they are, not emptied.
        if (attempts.size() > 0) {
            // Only the count maps are cleared; mean duration and pace entries are overwritten just
            // for sections that still have attempts.
            sectionIdToSolvedQuestions.clear();
            sourceTypeToSolvedQuestions.clear();
            HashMap<String, ArrayList<Attempt>> sectionIdToAttempts = new HashMap<>();
            HashSet<String> checkedQuestions = new HashSet<>();
            //add each attempt to list of attempts for the section
            //also, add each answered question and the number of times it's been answered to map
            for (Attempt attempt : attempts) {
                String questionId = attempt.question.getId(),
                        sectionId = attempt.section.getId();
                Attempt.SourceType attemptSourceType = Util.getEnumValue(Attempt.SourceType.class, attempt.source_type.getValue());

                checkedQuestions.add(questionId);
                if (sectionIdToSolvedQuestions.get(sectionId) == null)
                    sectionIdToSolvedQuestions.put(sectionId, new HashMap<String, Integer>());
                if (sourceTypeToSolvedQuestions.get(attemptSourceType) == null)
                    sourceTypeToSolvedQuestions.put(attemptSourceType, new HashMap<String, Integer>());

                // Example: two attempts at question Q in section S, with durations 30 and 0, leave
                // Q's count at 1.
                if (attempt.duration.getValue() > 0) {
                    int num = 1;
                    if (sectionIdToSolvedQuestions.get(sectionId).containsKey(questionId))
                        num += sectionIdToSolvedQuestions.get(sectionId).get(questionId);
                    sectionIdToSolvedQuestions.get(sectionId).put(questionId, num);

                    num = 1;
                    if (sourceTypeToSolvedQuestions.get(attemptSourceType).containsKey(questionId))
                        num += sourceTypeToSolvedQuestions.get(attemptSourceType).get(questionId);
                    sourceTypeToSolvedQuestions.get(attemptSourceType).put(questionId, num);
                }

                //add attempt to section attempt map to later calculate mean time per section
                if (sectionIdToAttempts.get(sectionId) == null)
                    sectionIdToAttempts.put(sectionId, new ArrayList<Attempt>());

                sectionIdToAttempts.get(sectionId).add(attempt);
            }

            //update mean time and recommended pace per section
            for (String sectionId : sectionIdToAttempts.keySet()) {
                ArrayList<Attempt> sectionAttempts = sectionIdToAttempts.get(sectionId);
                int meanDuration = getMeanDuration(sectionAttempts);
                sectionIdToMeanDuration.put(sectionId, meanDuration);
                int recommendedPace = getRecommendedPace(sectionAttempts);
                sectionRecommendedPace.put(sectionId, recommendedPace);
            }

            //Get total mean duration
            totalMeanDuration = getMeanDuration(attempts);
        }
    }

    //gets recommended pace for a section.
    // Adjusts recommended pace based on difficulty of questions in the section
    private int getRecommendedPace(ArrayList<Attempt> sectionAttempts) {
        // Attempts whose question type has no QuestionMeta for their section are skipped and do
        // not dilute the average. Example: metas of 100 for a VERY_EASY and a HARD attempt give
        // (80 + 110) / 2 = 95, using integer division.
        int durationSum = 0;
        int numCalculatedAttempts = 0;
        for (Attempt attempt : sectionAttempts) {
            //Get question type difficulty based on db
            Integer qDiff = attempt.difficulty.getValue();
            QuestionDifficulty qDiffEnum = QuestionDifficulty.getQuestionDifficulty(qDiff);
            //Get average time to solve question type
            Integer qType = attempt.questionType.getValue();
            // The average solving time is looked up by the attempt's section and question type.
            QuestionMeta qMeta = QuestionMeta.get(attempt.section.getValue(), qType);
            if (qMeta != null) {
                //Send question difficulty & average solving time to conversion question
                numCalculatedAttempts++;
                durationSum += getQuestionRecommencedDuration(qDiffEnum, qMeta.duration.getValue());
            }
        }
        return numCalculatedAttempts == 0 ? 0 : durationSum / numCalculatedAttempts;
    }

    //Converts from the difficulty of a question and average solving time to the recommended solving time.
    private int getQuestionRecommencedDuration(QuestionDifficulty difficult, int questionTypeDuration) {
        // The compound assignment multiplies as a double and truncates back to int, so 25 seconds
        // on an EASY question becomes 22.
        switch (difficult) {
            case VERY_EASY:
                questionTypeDuration *= 0.8;
                break;
            case EASY:
                questionTypeDuration *= 0.9;
                break;
            case HARD:
                questionTypeDuration *= 1.1;
                break;
            case VERY_HARD:
                questionTypeDuration *= 1.2;
                break;
            case MEDIUM: //same as default
            default: //no modification
                break;
        }
        return questionTypeDuration;
    }

    private Integer getMeanDuration(List<Attempt> attempts) {
        int totalDuration = 0,
                numAttempts = 0;

        for (Attempt attempt : attempts) {
            // Answered attempts count even at zero duration, and unanswered ones count if timed.
            // Example: durations 40, 0 (answered) and 20 give 60 / 3 = 20; with none counted the
            // result is 0.
            if (attempt.is_answered.getValue() || attempt.duration.getValue() > 0) {
                totalDuration += attempt.duration.getValue();
                numAttempts++;
            }
        }

        return numAttempts > 0 ? totalDuration / numAttempts : 0;
    }

    private void updateAndSendTotalScores() {
        //sending local scores
        UserTest userTest = UserTest.table.getBy(UserTest.TestType.Application, 1);
        userTest.testScore.set(ScoreManager.getInstance().getTotalScore());

        userTest.clientCreationDate.set(Util.getUtcDate());
        userTest.deviceUuid.set(LtgApp.ANDROID_UID);

        // Each category row linked to this test gets the score ScoreManager computed for its
        // category id.
        List<UserCategoryInfo> userCategoryInfoList = userTest.userCategoryInfoList.getAll();
        for (UserCategoryInfo categoryInfo : userCategoryInfoList) {
            categoryInfo.score.set(ScoreManager.getInstance().getCategoryScore(categoryInfo.category.getId()));
            categoryInfo.client_creation_date.set(Util.getUtcDate());
            categoryInfo.device_uuid.set(LtgApp.ANDROID_UID);
        }
        // Category rows are saved before the test row is added and flushed.
        UserCategoryInfo.table.save(userCategoryInfoList);
        UserTest.table.add(userTest);
        UserTest.table.flush();
    }

    //Determines which lessons and quizzes are accessible without a purchase, based on the lock index.
    public void updateLockedLessons() {
        freeElements.clear();

        int lockIndex = TweakManager.getInstance().getLockIndex();

        // Example: a lock index of 5 leaves 4 free elements, while 0 or 1 both leave 1.
        lockIndex = lockIndex <= 1 ? 1 : lockIndex - 1;

        int currentIndex = 0;

        // Order follows SnakeElement.table.getAll(), so the first qualifying elements in that list
        // are the free ones.
        Set<String> activeLessons = getActiveLessons();

        for (SnakeElement snakeElement : SnakeElement.table.getAll()) {
            String elementId = snakeElement.content_object.getValue();

            // && binds tighter than ||, so lessons count only when active, while quizzes always
            // count. Only counted elements advance currentIndex, so inactive lessons and other
            // elements use up no free slots.
            if (elementId.contains("lesson") && activeLessons.contains(elementId) || elementId.contains("quiz")) {
                if (currentIndex < lockIndex) {
                    freeElements.add(elementId);
                }
                currentIndex++;
            }
        }
    }

    //Returns whether the element may be accessed by the user
    public boolean isOpen(DbElement element) {
        // If no element qualifies at all, the set stays empty and is recomputed on every call.
        if (freeElements.isEmpty()) {
            this.updateLockedLessons();
        }

        // Open when no purchase is required, when the user is premium, or when the element falls
        // within the free slots.
        return !BillingManager.getInstance().isPurchaseRequired() || BillingManager.getInstance().isPremium()
                || freeElements.contains(element.getIdValue());
    }

    //Essentially returns lessons that contains content
    public Set<String> getActiveLessons() {
        // A lesson is active when at least one question set or flashcard set refers to it; the set
        // drops duplicates.
        List<QuestionSet> questionSets = QuestionSet.table.getAll();
        List<FlashcardSet> flashcardSets = FlashcardSet.table.getAll();
        Set<String> lessonUris = new HashSet<>();

        for (QuestionSet questionSet : questionSets)
            lessonUris.add(questionSet.lesson.getId());

        for (FlashcardSet flashcardSet : flashcardSets)
            lessonUris.add(flashcardSet.lesson.getId());

        return lessonUris;
    }

    public void saveToBundle(Bundle bundle) {
        // The keys must match those read in restoreFromBundle().
        bundle.putSerializable("sectionIdToSolvedQuestions", sectionIdToSolvedQuestions);
        bundle.putSerializable("sourceTypeToSolvedQuestions", sourceTypeToSolvedQuestions);
        bundle.putSerializable("sectionIdToMeanDuration", sectionIdToMeanDuration);
        bundle.putSerializable("sectionRecommendedPace", sectionRecommendedPace);

        // The total is stored only when non-null, because putInt takes a primitive.
        if (totalMeanDuration != null)
            bundle.putInt("totalMeanDuration", totalMeanDuration);
    }

    public void updateLessonActivity(Lesson lesson) {
        List<UserLessonActivity> activities = UserLessonActivity.table.getBy(lesson);
        UserLessonActivity activity;

        // Reuses the first stored activity for the lesson, or else starts a new one.
        if (!activities.isEmpty())
            activity = activities.get(0);
        else
            activity = new UserLessonActivity();

        List<FlashcardSet> flashcardSets = FlashcardSet.table.getIds().getBy(lesson);
        Map<DbElement.DbProperty, Object> propertyMap = new HashMap<>();
        propertyMap.put(UserFlashcardSetActivity.properties.flashcardSet, flashcardSets);
        propertyMap.put(UserFlashcardSetActivity.properties.isVisited, true);
        // Counts the visited activity rows among this lesson's flashcard sets.
        int numVisitedFlashcardSets = UserFlashcardSetActivity.table.getBy(propertyMap).size();

        List<QuestionSet> questionSets = QuestionSet.table.getIds().getBy(lesson);
        // The map is reused, so it is cleared to keep the flashcard criteria out of the question
        // set query.
        propertyMap.clear();
        propertyMap.put(UserQuestionSetActivity.properties.questionSet, questionSets);
        propertyMap.put(UserQuestionSetActivity.properties.isCompleted, true);
        int numCompletedQuestionSets = UserQuestionSetActivity.table.getBy(propertyMap).size();

        // Visited when each kind of set is either absent or has at least one visited or completed
        // entry. Example: two flashcard sets with one visited and no question sets gives visited
        // but not completed.
        if ((numVisitedFlashcardSets > 0 || flashcardSets.isEmpty())
                && (numCompletedQuestionSets > 0 || questionSets.isEmpty()))
            activity.is_visited.set(true);

        // A lesson with no sets at all has 0 == 0 on both sides and is marked completed. Neither
        // flag is ever set back to false here.
        if (numVisitedFlashcardSets == flashcardSets.size()
                && numCompletedQuestionSets == questionSets.size())
            activity.is_completed.set(true);

        activity.lesson.setElement(lesson);
        activity.device_uuid.set(LtgApp.ANDROID_UID);
        activity.client_creation_date.set(Util.getUtcDate());

        // Adding and then flushing writes the activity to storage right away.
        UserLessonActivity.table.add(activity);
        UserLessonActivity.table.flush();
    }

    public void restoreFromBundle(Bundle savedInstance) {
        //getSerializable returns an object so need to explicitly cast to specific type to initiate using it later
        sectionIdToSolvedQuestions = (HashMap<String, HashMap<String, Integer>>) savedInstance.getSerializable("sectionIdToSolvedQuestions");
        sourceTypeToSolvedQuestions = (HashMap<Attempt.SourceType, HashMap<String, Integer>>) savedInstance.getSerializable("sourceTypeToSolvedQuestions");
        sectionIdToMeanDuration = (HashMap<String,Integer>) savedInstance.getSerializable("sectionIdToMeanDuration");
        sectionRecommendedPace = (HashMap<String,Integer>) savedInstance.getSerializable("sectionRecommendedPace");
        // getInt returns 0 when the key is absent, so a total that was null when saved comes back
        // as 0. freeElements is not restored; isOpen() rebuilds it on demand.
        totalMeanDuration = savedInstance.getInt("totalMeanDuration");
    }
}

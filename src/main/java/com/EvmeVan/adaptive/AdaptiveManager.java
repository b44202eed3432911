/*
 * Estimates a probability per question from the user's stored attempts and turns those
 * probabilities into lesson, section, category and total scores. calculateScores first calls
 * updatePks, which walks every category, its sections and their lessons, calling calculatePks for
 * each. calculatePks combines a recent-attempt correctness map, per-question channel weights and a
 * prior, and blends the result with the value left by the previous level. The resulting
 * probability map and the section and lesson question lists are instance state; calculateScores
 * sums them, scales them by a category factor and maps them to integer scores through nearest-key
 * lookup tables. One instance is shared through getInstance until clear drops it.
 */
package com.EvmeVan.adaptive;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.AdaptiveLearningData;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.score.ScoreAlgorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdaptiveManager implements ScoreAlgorithm
{

  /**
   * Created lazily by getInstance; clear sets it back to null, so the next call rebuilds every
   * table from AdaptiveLearningData.
   */
  private static AdaptiveManager adaptiveManager;

  /**
   * SQL list literal of every question uuid that has model data, such as ('a','b'); it is built
   * once in the constructor and spliced into each query, so only modelled questions are read.
   */
  private String supportedQuestions;
  /**
   * Per-question model data keyed by question uuid: a center value and channel weights, of which
   * calculatePks and calculateShifts read the first five.
   */
  private Map<String, AdaptiveLearningData.QuestionData> questionDataMap;
  /**
   * Per category uuid, factors indexed by the number of answered questions minus one; calculatePks
   * skips an element whose array is missing or shorter than that count.
   */
  private Map<String, double[]> categoryToWindowFactors;
  /**
   * Lookup tables from a summed probability to an integer score; getClosestScore picks the entry
   * whose key is nearest.
   */
  private Map<Double, Integer> testScoreLUT;
  private Map<String, Map<Double, Integer>> categoryToScoreLUT;
  private Map<String, Map<Double, Integer>> sectionToScoreLUT;
  private Map<String, Map<Double, Integer>> lessonToScoreLUT;
  /**
   * Filled by updatePks; it is null when there are no attempts, which makes calculateScores return
   * an empty result.
   */
  private Map<String, Double> questionToPks;
  /**
   * Keyed by section or lesson id; a value is null when calculatePks found no questions or skipped
   * the element, and scoring skips such entries.
   */
  private Map<String, List<String>> sectionToQuestions;
  private Map<String, List<String>> lessonToQuestions;

  /**
   * Multiplier per category uuid applied to lesson, section and category sums before lookup; every
   * scored category must appear here, since the value is unboxed into a double.
   */
  private static final Map<String, Double> CATEGORY_FACTORS = new HashMap<String, Double>() {{
    put("be252c68b6bf47eb9f110135231c04", 0.976);
    put("96ed0260646142c98a9428d79514a6", 0.983);
    put("33085f248044499a9e5c46bcdd19ec", 1.000);
    put("e4f0e42bce97441fa25e60a5ccd828", 1.000);
    put("85f9726adaca4016a86ff0be027dcb", 1.013);
    put("954f746a64fc431da9f105f5a04d40", 1.000);
    put("de23276bf6ca4663961b50ba8f9273", 1.010);
    put("3187c662001e4ec4ae4c6288331de9", 1.000);
    put("3aa931e01d634b4daca9a6f4ac42d6", 1.020);
    put("9a1f2a48c1994fd3a995796cecfd13", 1.0027);
  }};

  /**
   * Clamp bounds for category scores, used instead of the app-wide adaptive minimum and maximum
   * that apply to lessons, sections and the total.
   */
  private static final Map<String, Integer> MIN_CATEGORY_SCORES = new HashMap<String, Integer>() {{
    put("be252c68b6bf47eb9f110135231c04", 10);
    put("96ed0260646142c98a9428d79514a6", 9);
    put("33085f248044499a9e5c46bcdd19ec", 131);
    put("e4f0e42bce97441fa25e60a5ccd828", 131);
    put("85f9726adaca4016a86ff0be027dcb", 340);
    put("954f746a64fc431da9f105f5a04d40", 340);
    put("de23276bf6ca4663961b50ba8f9273", 10);
    put("3187c662001e4ec4ae4c6288331de9", 10);
    put("3aa931e01d634b4daca9a6f4ac42d6", 10);
    put("9a1f2a48c1994fd3a995796cecfd13", 10);
  }};

  private static final Map<String, Integer> MAX_CATEGORY_SCORES = new HashMap<String, Integer>() {{
    put("be252c68b6bf47eb9f110135231c04", 51);
    put("96ed0260646142c98a9428d79514a6", 45);
    put("33085f248044499a9e5c46bcdd19ec", 170);
    put("e4f0e42bce97441fa25e60a5ccd828", 170);
    put("85f9726adaca4016a86ff0be027dcb", 760);
    put("954f746a64fc431da9f105f5a04d40", 760);
    put("de23276bf6ca4663961b50ba8f9273", 34);
    put("3187c662001e4ec4ae4c6288331de9", 34);
    put("3aa931e01d634b4daca9a6f4ac42d6", 34);
    put("9a1f2a48c1994fd3a995796cecfd13", 34);
  }};

  /**
   * Number of most recent distinct questions fed into the correctness map: ten for a lesson, forty
   * for a category or a null element; sections read their window from a resource.
   */
  private static final int LESSON_HISTORY_WINDOW = 10;
  private static final int CATEGORY_HISTORY_WINDOW = 40;

  /**
   * Private so that creation goes through getInstance; all model tables are loaded once here.
   */
  private AdaptiveManager()
  {
    supportedQuestions = "(";
    questionDataMap = AdaptiveLearningData.getQuestionsData();
    categoryToWindowFactors = AdaptiveLearningData.getCategoryToWindowFactors();
    testScoreLUT = AdaptiveLearningData.getTestScoreLUT();
    categoryToScoreLUT = AdaptiveLearningData.getCategoryToScoreLUT();
    sectionToScoreLUT = AdaptiveLearningData.getSectionToScoreLUT();
    lessonToScoreLUT = AdaptiveLearningData.getLessonToScoreLUT();
    for(String questionUuid: questionDataMap.keySet())
    {
      supportedQuestions += "\'" + questionUuid + "\',";
    }
    // Quoted uuids are appended with trailing commas, and the substring drops the last comma; with
    // no uuids, Math.max keeps the opening parenthesis, so the result is () instead of an
    // exception.
    supportedQuestions = supportedQuestions.substring(0, Math.max(1, supportedQuestions.length() - 1)) + ")";
  }

  public static AdaptiveManager getInstance()
  {
    if(adaptiveManager == null)
      adaptiveManager = new AdaptiveManager();
    return adaptiveManager;
  }

  public static void clear()
  {
    adaptiveManager = null;
  }

  @Override
  @NonNull
  public ScoresData calculateScores(boolean calcTotalScore) {

    long timer = System.currentTimeMillis();

    ScoresData scoresData = new ScoresData();

    // Must run first, because it refreshes questionToPks and the section and lesson question lists
    // that every loop below reads.
    updatePks();
    if(questionToPks != null && questionToPks.size() > 0)
    {
      // App-wide bounds read from integer resources, used to clamp lesson, section and total
      // scores.
      int min = LtgApp.getInstance().getResources().getInteger(R.integer.adaptive_min_score);
      int max = LtgApp.getInstance().getResources().getInteger(R.integer.adaptive_max_score);
      double testScoreSum = 0.0, categoryScoreSum, currentPks, multiplier;

      for (Category category : Category.table.getAll())
      {
        multiplier = CATEGORY_FACTORS.get(category.uuid.getValue());
        categoryScoreSum = 0.0;

        for(Section section: Section.table.getBy(category))
        {
          String sectionId = section.getIdValue();
          for(Lesson lesson: Lesson.table.getBy(section))
          {
            String lessonId = lesson.getIdValue();
            // A lesson with no question list or no lookup table gets no score entry.
            List<String> questionUuidList = lessonToQuestions.get(lessonId);
            if(questionUuidList != null)
            {
              Map<Double, Integer> scoreLUT = lessonToScoreLUT.get(lesson.uuid.getValue());
              if(scoreLUT != null)
              {
                currentPks = 0.0;
                for(String questionUuid: questionUuidList)
                {
                  Double pks = questionToPks.get(questionUuid);
                  if(pks != null)
                  {
                    currentPks += pks;
                  }
                }
                // The lesson sum is scaled by the category multiplier; for example, probabilities
                // summing to 4.0 with 0.976 give 3.904, which is then matched to the nearest key.
                currentPks *= multiplier;
                Integer score = getClosestScore(currentPks, scoreLUT);
                score = fixScore(score, min, max);
                scoresData.lessonToScore.put(lessonId, score);
              }
            }
          }

          List<String> questionUuidList = sectionToQuestions.get(sectionId);
          if(questionUuidList != null)
          {
            Map<Double, Integer> scoreLUT = sectionToScoreLUT.get(section.uuid.getValue());
            if (scoreLUT != null)
            {
              currentPks = 0.0;
              for (String questionUuid : questionUuidList)
              {
                Double pks = questionToPks.get(questionUuid);
                if (pks != null)
                {
                  currentPks += pks;
                }
              }

              // The unscaled section sum feeds the category total, so the multiplier is applied
              // once to the category sum below rather than twice.
              categoryScoreSum += currentPks;
              currentPks *= multiplier;

              Integer score = getClosestScore(currentPks, scoreLUT);
              score = fixScore(score, min, max);
              scoresData.sectionToScore.put(sectionId, score);
            }
          }
        }


        Map<Double, Integer> scoreLUT = categoryToScoreLUT.get(category.uuid.getValue());
        if(scoreLUT != null)
        {
          // Example: section sums 3.0 and 2.0 with multiplier 0.976 give 4.88; the scaled value
          // also accumulates into the total when requested.
          currentPks = categoryScoreSum * multiplier;

          if(calcTotalScore)
            testScoreSum += currentPks;


          Integer score = getClosestScore(currentPks, scoreLUT);
          score = fixScore(score, MIN_CATEGORY_SCORES.get(category.uuid.getValue()), MAX_CATEGORY_SCORES.get(category.uuid.getValue()));
          scoresData.categoryToScore.put(category.getIdValue(), score);
        }
      }


      //Calc total score
      if(calcTotalScore)
      {
        // The summed scaled category values are matched against testScoreLUT and clamped to the
        // app-wide bounds; totalScore is not touched when calcTotalScore is false.
        Integer score = getClosestScore(testScoreSum, testScoreLUT);
        scoresData.totalScore = fixScore(score, min, max);
      }
    }


    Log.d("Ready4", "adaptive score calculation: " + (System.currentTimeMillis() - timer));
    return scoresData;
  }

  /**
   * Clamps a score into the inclusive range from min to max, while a null score from a missing
   * lookup table passes through unchanged; for example, 40 with bounds 10 and 34 becomes 34.
   */
  private Integer fixScore(Integer score, int min, int max)
  {
    if(score != null)
    {
      if(score < min)
        score = min;
      else if(score > max)
        score = max;
    }
    return score;
  }

  /**
   * Returns the map from the last calculateScores run, or a new empty map when no attempts
   * existed; callers receive the live map itself.
   */
  public Map<String, Double> getQuestionToPksMap()
  {
    return questionToPks != null ? questionToPks : new HashMap<String, Double>();
  }


  private void updatePks()
  {
    // Cleared first, so when there are no attempts it stays null, and the previous section and
    // lesson lists are left as they were.
    questionToPks = null;
    if(Attempt.table.getCount() > 0)
    {
      sectionToQuestions = new HashMap<>();
      lessonToQuestions = new HashMap<>();
      Map<String, Double> newPks = new HashMap<>();
      List<Category> allCategories = Category.table.getAll();
      // Order matters: each question is updated by its category pass, then its section pass, then
      // its lesson pass, and each pass blends against the value the previous one stored in newPks;
      // the category's window factors are reused for its sections and lessons.
      for (Category category : allCategories)
      {
        double[] sectionsFactors = categoryToWindowFactors.get(category.uuid.getValue());
        calculatePks(category, newPks, sectionsFactors);
        for(Section section: Section.table.getIds().getBy(category))
        {
          List<String> sectionQuestionList = calculatePks(section, newPks, sectionsFactors);
          sectionToQuestions.put(section.getIdValue(), sectionQuestionList);
          for(Lesson lesson: Lesson.table.getIds().getBy(section))
          {
            List<String> lessonQuestionList = calculatePks(lesson, newPks, sectionsFactors);
            lessonToQuestions.put(lesson.getIdValue(), lessonQuestionList);
          }
        }
      }
      questionToPks = newPks;
    }
  }

  /**
   * Returns the ids of the element's modelled questions and updates their entries in oldPks. It
   * returns null, leaving oldPks untouched, when the query finds nothing or when sectionsFactors
   * is missing or shorter than the number of answered questions.
   */
  public List<String> calculatePks(DbElement dbElement, @NonNull Map<String, Double> oldPks, double[] sectionsFactors)
  {
    List<String> questionList = null;
    String query = "select " + Question.properties.uuid + " from " + Question.table + " where " +
            Question.properties.uuid + " in " + supportedQuestions + getFilterQuery(dbElement);
    Cursor cursor = LtgDatabase.getInstance().getReadableDatabase().rawQuery(query, null);
    if(cursor != null)
    {
      if (cursor.moveToFirst())
      {
        // Recent outcome per answered question, each value being -1, -0.7, -0.5, 0.5 or 1.
        Map<String, Double> questionsCorrectness = getCorrectnessMap(dbElement);

        if(sectionsFactors != null && sectionsFactors.length >= questionsCorrectness.size())
        {
          questionList = new ArrayList<>(cursor.getCount());
          String questionUuid;
          int uuidIdx = cursor.getColumnIndex(Question.properties.uuid.getName());
          double[] shifts;
          AdaptiveLearningData.QuestionData questionData;



          if (questionsCorrectness.size() > 0)
          {
            double mix = getMixture(dbElement, questionsCorrectness.keySet());
            // The factor is chosen by how many distinct questions were answered; for example, five
            // answered picks index 4.
            double sectionsFactor = sectionsFactors[questionsCorrectness.size() - 1];
            shifts = calculateShifts(questionsCorrectness, sectionsFactor);

            do
            {
              questionUuid = cursor.getString(uuidIdx);
              questionData = questionDataMap.get(questionUuid);
              if(questionData != null)
              {
                // The partial estimate is the center value plus each channel weight times its
                // summed shift, mapped to a probability by normalCDF.
                Double qpartialPks = questionData.centerValue;
                for (int i = 0; i < shifts.length; i++)
                {
                  qpartialPks += questionData.channels[i] * shifts[i];
                }
                qpartialPks = normalCDF(qpartialPks);
                Double previousPks = oldPks.get(questionUuid);
                if (previousPks == null)
                {
                  // A question with no earlier value starts from the prior normalCDF(center).
                  previousPks = normalCDF(questionData.centerValue);
                }
                // Example: mix 0.5, partial 0.8 and previous 0.6 give 0.5*0.8 + 0.5*0.6 = 0.7.
                double newPks = mix * qpartialPks + (1 - mix) * previousPks;
                oldPks.put(questionUuid, newPks);

                questionList.add(questionUuid);
              }
            }while (cursor.moveToNext());
          }
          else
          {
            // With no answered questions in the window, existing values are kept and new ones get
            // the prior, so the element still returns its full question list.
            do
            {
              questionUuid = cursor.getString(uuidIdx);
              questionData = questionDataMap.get(questionUuid);
              Double pks = oldPks.get(questionUuid);
              if(pks == null)
              {
                pks = normalCDF(questionData.centerValue);
              }
              oldPks.put(questionUuid, pks);

              questionList.add(questionUuid);
            }while (cursor.moveToNext());
          }
        }
      }
      cursor.close();
    }
    return questionList;
  }

  /**
   * Scans linearly for the key nearest currentPks, and on equal distance the first key met in
   * iteration order wins. Example: keys 0.2 and 0.5 with currentPks 0.4 give distances 0.2 and
   * 0.1, so the 0.5 entry is returned. A null table yields null.
   */
  private Integer getClosestScore(double currentPks, Map<Double, Integer> scoreLUTPDF)
  {
    Integer currentScore = null;
    Set<Double> keys;
    double minDist = Double.MAX_VALUE, dist, bestKey = 0.0;
    if(scoreLUTPDF != null)
    {
      keys = scoreLUTPDF.keySet();
      for (Double key : keys)
      {
        dist = Math.abs(currentPks - key);
        if (dist < minDist)
        {
          minDist = dist;
          bestKey = key;
        }
      }
      currentScore = scoreLUTPDF.get(bestKey);
    }
    return currentScore;
  }


  /**
   * Weight given to the new partial estimate against the previous one, chosen by element type; any
   * type other than category or lesson, such as a section, gets 0.5.
   */
  private double getMixture(DbElement dbElement, Set<String> answeredQuestions)
  {
    double mixture = 0.0;
    // For a category, the weight is the square root of the share of its sections with attempts on
    // the answered questions; 1 of 4 sections gives 0.5. answeredQuestions must be non-empty,
    // because the last character of the IN list is cut off.
    if(dbElement.getClass() == Category.class)
    {
      String q = "select count(distinct " + Attempt.properties.section + ") from " + Attempt.table
        + " where " + Attempt.properties.question_uuid + " in (";

      for(String questionUuid : answeredQuestions)
        q += "\'" + questionUuid + "\',";

      q = q.substring(0, q.length() - 1) + ")";

      Cursor cursor = LtgDatabase.getInstance().getReadableDatabase().rawQuery(q, null);
      if(cursor != null)
      {
        if(cursor.moveToFirst())
        {
          int answeredSections = cursor.getInt(0);
          int totalSections = Section.table.getIds().getBy(dbElement).size();

          // Both counts must be positive, otherwise mixture stays 0.0 and the new estimate is
          // ignored.
          if(totalSections > 0 && answeredSections > 0)
            mixture = Math.pow(answeredSections / (double) totalSections, 0.5);
        }
        cursor.close();
      }
    }
    else if(dbElement.getClass() == Lesson.class)
    {
      // For a lesson, the weight grows with answers (3 answers give 0.3) and is capped at 0.7 from
      // seven answers on.
      if(answeredQuestions.size() < 7)
        mixture = answeredQuestions.size() / 10.0;
      else
        mixture = 0.7;
    }
    else
      mixture = 0.5;

    return mixture;
  }

  /**
   * Accumulates five shift values over the answered questions. Each question adds its score times
   * its channel weight times sectionsFactor times the constant raised to minus the center value
   * for positive scores, or plus it for negative ones. Questions without model data or without a
   * score are ignored.
   */
  private double[] calculateShifts(Map<String, Double> answeredQuestions, double sectionsFactor)
  {
    AdaptiveLearningData.QuestionData questionData;
    // The constant is parsed from a string resource on every call; a non-numeric value throws
    // NumberFormatException.
    Double answerScore, algorithmConstant = Double.parseDouble(LtgApp.getInstance().getResources().getString(R.string.adaptive_algorithm_constant));
    double[] shifts = new double[5];
    double shift;
    for(String questionUuid: answeredQuestions.keySet())
    {
      answerScore = answeredQuestions.get(questionUuid);
      questionData = questionDataMap.get(questionUuid);
      if(answerScore != null && questionData != null)
      {

        for (int i=0; i<5; i++)
        {
          shift = answerScore * questionData.channels[i] * sectionsFactor
            * Math.pow(algorithmConstant, (-1 * Math.signum(answerScore) * questionData.centerValue));
          shifts[i] += shift;
        }
      }
    }
    return shifts;
  }


  /**
   * Maps each recently solved question to one value built from its newest attempt and, if there is
   * more than one, its oldest. Only attempts that were answered or have a duration of at least 3
   * are read, newest first, ordered by the first 23 characters of the creation date.
   */
  private Map<String, Double> getCorrectnessMap(@Nullable DbElement dbElement)
  {
    Map<String, Double> resultsMap;

    Attempt t = Attempt.properties;
    String query = "select " + t.question_uuid + "," + t.is_answered + "," + t.is_correct
            + " from " + Attempt.table
            + " where " + t.question_uuid + " in (" + getLastSolvedQuestions(dbElement) + ") and"
            + " (" + t.is_answered + " = 1 or " + t.duration + " >= 3)"
            + " order by datetime(substr(" + t.client_creation_date + ",1,23)) desc";
    Cursor cursor = LtgDatabase.getInstance().getReadableDatabase().rawQuery(query, null);
    if(cursor != null)
    {
      if (cursor.moveToFirst())
      {
        Map<String, Integer> correctnessMap = new HashMap<>(), attemptCountMap = new HashMap<>();
        String questionUuid;
        Integer currentAttempt;
        boolean isAnswered, isCorrect;
        int questionIdx = cursor.getColumnIndex(t.question_uuid.getName());
        int answeredIdx = cursor.getColumnIndex(t.is_answered.getName());
        int correctIdx = cursor.getColumnIndex(t.is_correct.getName());
        do
        {
          questionUuid = cursor.getString(questionIdx);
          isAnswered = cursor.getInt(answeredIdx) == 1;
          isCorrect = cursor.getInt(correctIdx) == 1;
          // Outcome per row: 0 when not answered, 1 when correct, -1 when wrong.
          currentAttempt = !isAnswered ? 0 : (isCorrect) ? 1 : -1;

          // Rows arrive newest first, so the first row per question stays in correctnessMap, and
          // each later row overwrites attemptCountMap, which ends up holding the oldest attempt.
          if(correctnessMap.containsKey(questionUuid))
            attemptCountMap.put(questionUuid, currentAttempt);
          else
            correctnessMap.put(questionUuid, currentAttempt);

        }while (cursor.moveToNext());

        resultsMap = new HashMap<>();
        Integer previousAttempt, attemptsCount;
        for(String question: correctnessMap.keySet())
        {
          previousAttempt = correctnessMap.get(question);
          attemptsCount = attemptCountMap.get(question);
          // A newest wrong attempt gives -1. A newest unanswered one gives -1 if the oldest was
          // wrong, -0.5 if it was correct, and -0.7 otherwise. A newest correct one gives 0.5 if
          // the oldest was not correct, and 1.0 otherwise.
          if(previousAttempt == -1)
          {
            resultsMap.put(question, -1.0);
          }
          else if(previousAttempt == 0)
          {
            if(attemptsCount != null && attemptsCount == -1)
            {
              resultsMap.put(question, -1.0);
            }
            else if(attemptsCount != null && attemptsCount == 1)
            {
              resultsMap.put(question, -0.5);
            }
            else
            {
              resultsMap.put(question, -0.7);
            }
          }
          else
          {
            if(attemptsCount != null && attemptsCount != 1)
            {
              resultsMap.put(question, 0.5);
            }
            else {
              resultsMap.put(question, 1.0);
            }
          }
        }
      }
      else
      {
        resultsMap = new HashMap<>();
      }
      cursor.close();
    }
    else
    {
      resultsMap = new HashMap<>();
    }

    return resultsMap;
  }


  /**
   * Returns SQL text rather than results; getCorrectnessMap embeds it as a subquery that selects
   * the most recent distinct modelled questions, limited by element type.
   */
  private String getLastSolvedQuestions(@Nullable DbElement dbElement)
  {
    String filterQuery = getFilterQuery(dbElement);
    int limitNumber = CATEGORY_HISTORY_WINDOW;
    if(dbElement != null)
    {
      if(dbElement.getClass() == Section.class)
      {
        limitNumber = LtgApp.getInstance().getResources().getInteger(R.integer.adaptive_section_frame);
      }
      else if(dbElement.getClass() == Lesson.class)
      {
        limitNumber = LESSON_HISTORY_WINDOW;
      }
    }

    Attempt t = Attempt.properties;
    String query = "select distinct " + t.question_uuid
            + " from " + Attempt.table
            + " where (" + t.is_answered + " = 1 or " + t.duration + " >= 3)" + filterQuery
            + " and " + t.question_uuid + " in " + supportedQuestions
            + " order by datetime(substr(" + t.client_creation_date + ",1,23)) desc"
            + " limit " + limitNumber;


    return query;
  }


  /**
   * Returns a fragment starting with " and", or an empty string for null or other element types; a
   * lesson with no question sets yields an empty IN list, which matches no rows.
   */
  private String getFilterQuery(DbElement dbElement)
  {
    String q = "";
    if(dbElement != null)
    {
      if(dbElement.getClass() == Lesson.class)
      {
        List<QuestionSet> questionSets;
        q = " and " + Question.properties.question_set + " in (";
        questionSets = QuestionSet.table.getBy(dbElement);
        for(QuestionSet questionSet: questionSets)
        {
          q += "\'" + questionSet.getIdValue() + "\',";
        }
        q = (questionSets.size() > 0 ? q.substring(0, q.length() - 1) : q) + ")";
      }
      else if(dbElement.getClass() == Section.class)
      {
        q = " and " + Question.properties.section + " = \'" + dbElement.getIdValue() + "\'";
      }
      else if(dbElement.getClass() == Category.class)
      {
        q = " and " + Question.properties.section + " in (";
        List<Section> allSections = Section.table.getIds().getBy(dbElement);
        for(Section section: allSections)
          q += "\'" + section.getIdValue() + "\',";
        q = (allSections.size() > 0 ? q.substring(0, q.length() - 1) : q) + ")";
      }
    }
    return q;
  }

  /**
   * Example: x = 0 gives absX 0 and exponential 1, so the tail is 220.2068679123761 /
   * 440.4137358247522 = 0.5, and 1 - 0.5 returns 0.5.
   */
  private double normalCDF(double x )// NB: assumes a normal distribution with mean 0, standard dev 1.
  {
    double absX = Math.abs(x);
    double result;

    // Check for values that will lead to underflow
    if(x > 37.0)
      result = 1.0;
    else if(x < -37.0)
      result = 0.0;
    else
    {
      double exponential = Math.exp(-0.5 * absX * absX);
      if(absX < 7.071)
      {
        // rational approximation of the tail probability
        result = ((((((0.03526249659989109 * absX + 0.7003830644436881) * absX + 6.37396220353165) * absX
                + 33.912866078383) * absX + 112.0792914978709) * absX + 221.2135961699311) * absX
                + 220.2068679123761) * exponential / (((((((0.08838834764831845 * absX + 1.755667163182642) * absX
                + 16.06417757920695) * absX + 86.78073220294608) * absX + 296.5642487796737) * absX
                + 637.3336333788311) * absX + 793.8265125199484) * absX + 440.4137358247522);
      }
      else
      {
        // continued fraction for large arguments
        result = exponential / 2.506628274631001
                / (1.0 / (2.0 / (3.0 / (4.0 / (0.65 + absX) + absX) + absX) + absX) + absX);
      }
      // The value computed above is the upper tail for absX; for x >= 0 the result is one minus
      // it, and for negative x it is the tail itself.
      if(!(x < 0.0))
        result = 1.0 - result;
    }
    return result;
  }
}

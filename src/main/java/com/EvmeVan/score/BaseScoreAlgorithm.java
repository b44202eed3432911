/*
 * Computes scores from every stored attempt: calculateScores groups attempts by category, section
 * and lesson, and calculateScore turns each group into an integer score or null. calculateScore
 * keeps the latest dated attempt per question, counts retries, and passes the resulting
 * ScoreQuestion records to getScore. getScore sorts them into six difficulty bins and weights each
 * bin's correct share by time and retry modifiers. It then picks the 200 to 800 candidate whose
 * predicted success, built from getPercentage and getProbability, lies closest to those shares.
 * That result is mapped onto a range read from app resources and rounded to a multiple of the
 * score_offset resource.
 */
package com.EvmeVan.score;

import android.support.annotation.NonNull;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseScoreAlgorithm implements ScoreAlgorithm {
    /**
     * Fractions keyed by every multiple of ten from 200 to 760, read only by getPercentage, which
     * interpolates between neighbouring keys; any score from 201 to 759 finds both its keys here.
     */
    private HashMap<Integer, Double> scoreDict  = new HashMap<Integer, Double>() {{
        put(760, 0.99);
        put(750, 0.98);
        put(740, 0.97);
        put(730, 0.96);
        put(720, 0.94);
        put(710, 0.92);
        put(700, 0.89);
        put(690, 0.87);
        put(680, 0.85);
        put(670, 0.83);
        put(660, 0.80);
        put(650, 0.77);
        put(640, 0.73);
        put(630, 0.71);
        put(620, 0.68);
        put(610, 0.65);
        put(600, 0.62);
        put(590, 0.58);
        put(580, 0.55);
        put(570, 0.52);
        put(560, 0.49);
        put(550, 0.46);
        put(540, 0.43);
        put(530, 0.39);
        put(520, 0.37);
        put(510, 0.35);
        put(500, 0.32);
        put(490, 0.30);
        put(480, 0.27);
        put(470, 0.25);
        put(460, 0.22);
        put(450, 0.20);
        put(440, 0.18);
        put(430, 0.17);
        put(420, 0.15);
        put(410, 0.14);
        put(400, 0.12);
        put(390, 0.11);
        put(380, 0.10);
        put(370, 0.09);
        put(360, 0.08);
        put(350, 0.06);
        put(340, 0.06);
        put(330, 0.05);
        put(320, 0.04);
        put(310, 0.04);
        put(300, 0.03);
        put(290, 0.03);
        put(280, 0.03);
        put(270, 0.02);
        put(260, 0.02);
        put(250, 0.02);
        put(240, 0.01);
        put(230, 0.01);
        put(220, 0.01);
        put(210, 0.00);
        put(200, 0.00);

    }};

    @Override
    @NonNull
    public ScoreAlgorithm.ScoresData calculateScores(boolean calcTotalScore) {
        ScoreAlgorithm.ScoresData scoresData = new ScoreAlgorithm.ScoresData();

        // All attempts
        List<Attempt> attempts = Attempt.table.getAll();

        // Map from category to attempts
        Map<String, List<Attempt>> categoryToAttempts = new HashMap<>();

        // Map from section to attempts
        Map<String, List<Attempt>> sectionToAttempts = new HashMap<>();

        // Map from lesson to attempts
        Map<String, List<Attempt>> lessonToAttempts = new HashMap<>();

        // Map from section to category
        Map<String, String> sectionToCategory = new HashMap<>();

        // Map from question set to lesson
        Map<String, String> setToLesson = new HashMap<>();

        // Fill lesson map
        final List<QuestionSet> questionSets  = QuestionSet.table.getAll();
        // Keys are the question set's resource_uri value, while lookups below use the attempt's
        // question_set id.
        for (QuestionSet questionSet : questionSets) {
            String lessonId = questionSet.lesson.getId();
            setToLesson.put(questionSet.resource_uri.getValue(), lessonId);
        }

        // Group attempts
        for (Attempt attempt : attempts) {

            // Update category attempts
            String categoryId = sectionToCategory.get(attempt.section.getStringValue());
            // Caches each section's category so the section record is loaded once per section
            // instead of once per attempt.
            if (categoryId == null) {
                categoryId = attempt.section.get().category.getStringValue();
                sectionToCategory.put(attempt.section.getStringValue(), categoryId);
            }

            List<Attempt> list = categoryToAttempts.get(categoryId);
            if (list == null) {
                list = new ArrayList<>();
                categoryToAttempts.put(categoryId, list);
            }
            list.add(attempt);

            // Update section attempts
            list = sectionToAttempts.get(attempt.section.getStringValue());
            if (list == null) {
                list = new ArrayList<>();
                sectionToAttempts.put(attempt.section.getStringValue(), list);
            }
            list.add(attempt);

            // Update lesson attempts
            String lessonId = setToLesson.get(attempt.question_set.getId());
            // When the question set has no entry, lessonId is null and HashMap stores those
            // attempts under a null key, which then also appears in lessonToScore.
            list = lessonToAttempts.get(lessonId);
            if (list == null) {
                list = new ArrayList<>();
                lessonToAttempts.put(lessonId, list);
            }
            list.add(attempt);
        }

        // Calculate category scores
        int minScore = LtgApp.getInstance().getResources().getInteger(R.integer.category_min_score);
        int maxScore = LtgApp.getInstance().getResources().getInteger(R.integer.category_max_score);
        // Only categories that have at least one attempt get an entry, and the entry may still be
        // null if calculateScore finds no usable attempt.
        for (String categoryId : categoryToAttempts.keySet()) {
            Integer score = calculateScore(categoryToAttempts.get(categoryId), minScore, maxScore);
            scoresData.categoryToScore.put(categoryId, score);
        }

        // Calculate section scores
        minScore = LtgApp.getInstance().getResources().getInteger(R.integer.section_min_score);
        maxScore = LtgApp.getInstance().getResources().getInteger(R.integer.section_max_score);
        for (String sectionId : sectionToAttempts.keySet()) {
            Integer score = calculateScore(sectionToAttempts.get(sectionId), minScore, maxScore);
            scoresData.sectionToScore.put(sectionId, score);
        }

        // Calculate lesson scores
        for (String lessonId : lessonToAttempts.keySet()) {
            // minScore and maxScore still hold the section range here, so lesson scores share the
            // section scale.
            Integer score = calculateScore(lessonToAttempts.get(lessonId), minScore, maxScore);
            scoresData.lessonToScore.put(lessonId, score);
        }

        // Calculate total score
        if (calcTotalScore) {
            // The total uses every attempt, including ones whose lesson was not found, on the
            // section range.
            minScore = LtgApp.getInstance().getResources().getInteger(R.integer.section_min_score);
            maxScore = LtgApp.getInstance().getResources().getInteger(R.integer.section_max_score);
            scoresData.totalScore = calculateScore(attempts, minScore, maxScore);
        }

        return scoresData;
    }

    /**
     * Returns null for an empty list or when every attempt is skipped; otherwise reduces attempts
     * to one ScoreQuestion per question id and rescales getScore's 200 to 800 result onto
     * minScore..maxScore.
     */
    private Integer calculateScore(List<Attempt> attempts, int minScore, int maxScore) {
        if (attempts.isEmpty()) {
            return null;
        }

        HashMap<String, Attempt> questionIdToAttempt = new HashMap<>();
        HashMap<String, ScoreQuestion> questionIdToScoreQuestion = new HashMap<>();
        for (Attempt attempt : attempts) {
            
            // Question-of-the-day attempts and attempts without a recorded answer take no part in
            // any score.
            if (attempt.source_type.getValue() == Attempt.SourceType.QuestionOfTheDay.ordinal() || attempt.is_correct.getValue() == null ) {
                continue;
            }

            String questionId = attempt.question.getId();
            Attempt prevAttempt             = questionIdToAttempt.get(questionId);
            ScoreQuestion prevScoreQuestion = questionIdToScoreQuestion.get(questionId);

            // An attempt dated equal to the kept one counts as not later, so the first one seen
            // wins the tie.
            boolean isLater;
            if(prevAttempt != null){
                Date d1 = Util.parseDate(attempt.client_creation_date.getValue(), true);
                Date d2 = Util.parseDate(prevAttempt.client_creation_date.getValue(), true);
                isLater = d1.after(d2);
            }else{
              isLater = true;
            }


            if (isLater) {
                questionIdToAttempt.put(questionId, attempt);
                int isCorrect = attempt.is_correct.getValue() ? 1 : -1;
                if(prevScoreQuestion == null){
                    ScoreQuestion sq = new ScoreQuestion(isCorrect, attempt.difficulty.getValue().intValue(), attempt.duration.getValue().intValue(), 1);
                    questionIdToScoreQuestion.put(questionId, sq);
                } else {
                    // A later attempt replaces the record; the retry count grows by one only if
                    // the replaced latest answer was wrong. Example: wrong then right gives n = 2,
                    // and right then right keeps n = 1.
                    int n = prevScoreQuestion.attempts;
                    if(prevScoreQuestion.answer == -1){
                        n = n + 1;
                    }
                    ScoreQuestion sq = new ScoreQuestion(isCorrect, attempt.difficulty.getValue().intValue(), attempt.duration.getValue().intValue(), n);
                    questionIdToScoreQuestion.put(questionId, sq);
                }
            } else {
                // prevScoreQuestion is non-null here because both maps are filled together for a
                // question id. An earlier attempt adds a retry only when the kept latest answer is
                // wrong, whatever the earlier answer was.
                if(prevScoreQuestion.answer == -1){
                    prevScoreQuestion.attempts +=1;
                }
            }

        }

        // Both maps have the same keys, so this size also sizes the array filled from the
        // ScoreQuestion map.
        if (questionIdToAttempt.size() == 0) {
            return null;
        }

        ScoreQuestion[] scoreQuestions = new ScoreQuestion[questionIdToAttempt.size()];
        questionIdToScoreQuestion.values().toArray(scoreQuestions);
        
        int score = getScore(scoreQuestions);
        int offsetScore = LtgApp.getInstance().getResources().getInteger(R.integer.score_offset);
        // Linear map from 200..800 onto the given range, truncated to int. Example with min 0 and
        // max 60: a raw 500 gives 0 + 0.5 * 60 = 30.
        score = (int) (minScore + ((score - 200) / 600.0) * (maxScore - minScore));
        // Rounds to the nearest multiple of offsetScore, with halves rounded up. Example with
        // offset 10: 437 has rest 7 and becomes 440, and 432 becomes 430. A zero offset throws
        // ArithmeticException on the modulo.
        int rest = score % offsetScore;
        if (rest > 0) {
            if (rest < offsetScore / 2) {
                score -= rest;
            } else {
                score += offsetScore - rest;
            }
        }
        return score;
    }

    /**
     * Returns a score in 200..800 by fitting predicted success rates to the weighted correct share
     * of six difficulty bins, each 100 wide from 200. A bin left null is ignored in the fit.
     */
    private int getScore(ScoreQuestion[] questions){
        int qBinStep = 100;
        double numBins = 6;
        int arraySize = (int)numBins;
        ArrayList<ArrayList<ScoreQuestion>> scoreBins = new ArrayList<>();
        
        Double[] xBins = new Double[arraySize];
        xBins[0]= null;
        xBins[1]= null;
        xBins[2]= null;
        xBins[3]= null;
        xBins[4]= null;
        xBins[5]= null;
        
        Integer[] qBinNums = new Integer[arraySize];
        qBinNums[0]= null;
        qBinNums[1]= null;
        qBinNums[2]= null;
        qBinNums[3]= null;
        qBinNums[4]= null;
        qBinNums[5]= null;
        
        Double lowestSigma = Double.MAX_VALUE;
        ArrayList<Integer> lowestSigmaIndex = new ArrayList<>();

        for(int j= 0; j< (int)numBins; j++){
            scoreBins.add(new ArrayList<ScoreQuestion>());
        }
        

        for(ScoreQuestion q: questions){
            int s_i = q.score - 200;
            // Bin = ceil((difficulty - 200) / 100) - 1, floored at 0: 450 gives 2, 300 and 250
            // give 0, 800 gives 5. A difficulty above 800 gives 6, and get throws
            // IndexOutOfBoundsException.
            int binIndex = (int) Math.max(0, Math.ceil(s_i / (double) qBinStep ) -1);
            ArrayList<ScoreQuestion> scoreBinsArray = scoreBins.get(binIndex);
            scoreBinsArray.add(q);
        }

        // For each non-empty bin, correct answers add tMod * nMod * primaryMod, and wrong ones
        // also multiply by wcdMod. With ScoreQuestion's fixed defaults, primaryMod and wcdMod are
        // both 1.0. qBinNums holds the bin's question count.
        for(int i = 0; i<  arraySize; i++){
            if(scoreBins.get(i).size() == 0){
                xBins[i] = null;
                qBinNums[i] = null;
            }else{
                double correctWeight = 0;
                double incorrectWeight = 0;
                for(int j= 0; j< scoreBins.get(i).size(); j++){
                    ArrayList<ScoreQuestion> scoreBinsArray = scoreBins.get(i);
                    ScoreQuestion scoreBin = scoreBinsArray.get(j);

                    int qA = (int)scoreBin.answer;
                    int qT = (int)scoreBin.time;
                    int qN = (int)scoreBin.attempts;
                    double qWCD = (double)scoreBin.wcd;
                    int tAvg = (int)scoreBin.tAvg;
                    int tStd = (int)scoreBin.tStd;
                    int qIsPrimary = (int)scoreBin.isPrimary;
                    double tMod = getTimeMode(qA,qT,tAvg,tStd);
                    double nMod = getAttemptMod(qN,qA);
                    double primaryMod = getPrimaryConceptMod(qIsPrimary);
                    double wcdMod = getWCDMod(qWCD);

                    if(qA  == 1){
                        correctWeight += tMod * nMod * primaryMod;
                    } else{
                        incorrectWeight += tMod * nMod * primaryMod * wcdMod;
                    }
                    int scoreBinsArrayCount = scoreBinsArray.size();
                    qBinNums[i] = scoreBinsArrayCount;
                }

                // The ratio is the weighted correct share, from 0 for all wrong to 1 for all
                // right.
                double minVar = Math.min(1, correctWeight / (correctWeight + incorrectWeight));

                xBins[i] = minVar;
            
            }

                
        }
        ArrayList<Integer> possibleScore = new ArrayList<>();

        // Candidates run from 200 to 800 in steps of 5, giving 121 values.
        for(int scoreAdded = 200; scoreAdded<= 800; scoreAdded+=5){
            possibleScore.add(scoreAdded);
        }

        for (int i = 0; i<possibleScore.size();i++){
            double theta = getPercentage(possibleScore.get(i));
            double sigma = 0.0;
            for(int j = 0; j<arraySize;j++){
                if(xBins[j] != null){
                    // Bin centres are 250, 350 and so on up to 750, whose fractions are 0.02,
                    // 0.06, 0.20, 0.46, 0.77 and 0.98. The sum weights each bin's gap between
                    // prediction and observed share by its question count.
                    double b = getPercentage(200+(int)(qBinStep * (0.5+j)));
                    double probability = getProbability(b, theta, -5.0);
                    double probabilityMinusXBins = probability - xBins[j];
                    double diff = qBinNums[j] * Math.abs(probabilityMinusXBins);
                    sigma += diff;
                }
                
            }

            // Candidates with exactly equal lowest sigma are all kept, and a sigma of 0 is never
            // accepted.
            if(Double.valueOf(sigma).equals(lowestSigma) && sigma >0.0){
                lowestSigmaIndex.add(possibleScore.get(i));
            } else if (sigma < lowestSigma && sigma >0.0){
                lowestSigma = sigma;
                lowestSigmaIndex = new ArrayList<>();
                lowestSigmaIndex.add(possibleScore.get(i));
            }

        }
        double st = 0.0;
        for (int i = 0; i< lowestSigmaIndex.size();i++){
             st += (double)lowestSigmaIndex.get(i);
        }

        // The result is the rounded mean of the tied best candidates. If no candidate ever had a
        // positive sigma, st stays 0 and the score falls back to 200.
        return (Double.valueOf(st).equals(Double.valueOf(0))) ? 200: (int)Math.round((st / lowestSigmaIndex.size()));
    }

    /**
     * Scores at or below 200 give 0. Scores from 201 to 759 are linearly interpolated between the
     * two surrounding multiples of ten in scoreDict.
     */
    private double getPercentage(int score){
        double percentage = 0.0;
        if (score <= 200){
            percentage = 0;
        } else if (score >= 760){
            int diff = score -760;
            // diff / 40 is integer division, so 760 to 799 give 0.99 and 800 gives 1.00.
            percentage = 0.99 + ((diff / 40) * 0.01);
        } 
        else {
            // Example 455: highKey 460 (0.22), lowKey 450 (0.20), result 0.20 + 0.5 * 0.02 = 0.21.
            // On a multiple of ten both keys match and the table value is returned.
            int highKey = (int)(10*(Math.ceil(score/10.0)));
            double highValue = scoreDict.get(highKey);
            int lowKey = (int)(10*(Math.floor(score/10)));
            double lowValue = scoreDict.get(lowKey);
            percentage = lowValue + ((score - lowKey) / 10.0) * (highValue - lowValue);
        }
        return percentage;

    }

    /**
     * A fast answer is one under tAvg - tStd and a slow one is over tAvg + tStd. With the defaults
     * these limits are 90 and 130. A fast correct or slow wrong answer weighs 2, the reverse
     * weighs 0.5, and anything in between weighs 1.
     */
    private double getTimeMode(int a, int t,int tAvg, int tStd){
        double time = 1;
        if (a == 1){
            if (t < tAvg - tStd){
                time = 2;
            } else if (t <= tAvg + tStd){
                time = 1;
            } else{
                time = 0.5;
            }
        } else{
            if (t < tAvg - tStd){
                time = 0.5;
            } else if( t <= tAvg+tStd){
                time = 1;
            } else{
                time = 2;
            }
        }
        return time;
    }

    private double getPrimaryConceptMod(int isPrimary){
        return (isPrimary ==1) ? 1.0 : 0.5;
    }

    /**
     * At the default wcd of 0.25 this gives 0.75 * 4/3 = 1.0.
     */
    private double getWCDMod(double wcd){
        return (1.0 - wcd) * (4.0/3.0);
    }
    // P(x) = c + (1 - c) / (1 + exp(a * (x - b)))
    private double getProbability(double b,double theta, double a){
        // c is the floor of the curve. With a = -5, theta equal to b gives 0.2 + 0.8 / 2 = 0.6.
        // Theta = 1.0 against b = 0.02 gives about 0.994.
        double c = 0.2;
        double exponent = (theta - b) * a;
        double denominator = (1.0 + Math.pow(Math.E, exponent));
        return c + (1-c) / (denominator);
    }
    /**
     * Correct answers shrink by the square of the retry count and wrong ones grow by it. Example n
     * = 2: correct weighs 0.25, wrong weighs 4.
     */
    private double getAttemptMod(int n, int a){
        double attemptMod = 0;
        if ( a == 1){
            attemptMod = (double)1.0/(n*n);
        }else{
            attemptMod = (double)(n*n);
        }
        return attemptMod;
    }
    /**
     * Holds answer as 1 or -1, the difficulty in score, the duration and the retry count. wcd,
     * isPrimary, tAvg and tStd are only ever set by their initialisers.
     */
    private class ScoreQuestion{
        int answer = 0;
        int score = 0;
        int time = 0;
        int attempts = 0;
        double wcd = 0.25;
        int isPrimary = 1;
        int tAvg = 110;
        int tStd = 20;

        ScoreQuestion(int answer, int score, int time, int attempts){
            this.answer = answer;
            this.score = score;
            this.attempts = attempts;
            // A zero duration is stored as 1.
            this.time = (time == 0) ? 1 : time;
        }

    }

}

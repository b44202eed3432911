package com.EvmeVan.score;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * calculateScores returns a non-null ScoresData whose three maps start empty. A group with no
 * usable attempts may hold a null score, and a group with no attempts at all may be absent from
 * its map.
 */
public interface ScoreAlgorithm {

    /**
     * Result of score calculations.
     * Contains total score and scores per category, section and lesson
     */
    class ScoresData {
        /**
         * Total score. Null indicates that not enough data to calculate total score
         */
        public Integer totalScore;

        /**
         * Map of category id to score
         * Null score means that not enough data to calculate category score
         */
        @NonNull public Map<String, Integer> categoryToScore = new HashMap<>();

        /**
         * Map of section id to score
         * Null score means that not enough data to calculate section score
         */
        @NonNull public Map<String, Integer> sectionToScore = new HashMap<>();

        /**
         * Map of lesson id to score
         * Null score means that not enough data to calculate lesson score
         */
        @NonNull public Map<String, Integer> lessonToScore = new HashMap<>();
    }

    /**
     * Calculates total and categories/sections/lessons scores based on data in local database
     * @param calcTotalScore Specify whether total score must be calculated
     * @return Calculated scores
     */
    @NonNull ScoresData calculateScores(boolean calcTotalScore);
}

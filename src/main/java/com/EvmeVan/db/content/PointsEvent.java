/*
 * Defines the PointsEvent record, which pairs an integer event with a points value and keys the
 * row by resource_uri. It also defines the PointsEvents enum of named activities. PointsEventTable
 * registers an LtgServerHandler when constructed. The static table is created first, and
 * properties is then taken from it through getElement.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;

import java.util.Arrays;
import java.util.List;

public class PointsEvent extends DbElement {

    public static final PointsEventTable table = new PointsEventTable();
    public static final DbParcelable<PointsEvent> CREATOR = new DbParcelable<>(PointsEvent.class);
    public static final PointsEvent properties = table.getElement();
    public @DbId DbString resource_uri = new DbString("resource_uri", null);
    /**
     * event is the one column here marked DbUniqueIndex; points and resource_uri carry no such
     * annotation.
     */
    public @DbUniqueIndex DbInteger event = new DbInteger("event", null);
    public DbInteger points = new DbInteger("points", null);

    @Override
    protected List<DbProperty> getProperties() {
        // The same three columns are declared above, in the same order.
        return Arrays.asList(new DbProperty[]{resource_uri, event, points});
    }

    public static class PointsEventTable extends DbTable<PointsEvent> {

        public PointsEventTable() {
            super(PointsEvent.class);
            setServerHandler(new LtgServerHandler<PointsEvent>(this));
        }
    }

    /**
     * Repeat variants sit right after their first-time counterparts, for example PACE_BONUS then
     * PACE_BONUS_REDO. Each ordinal follows position: NEW_USER_EVENT is 0 and SHARING_EVENT is 1.
     * Inserting a constant anywhere shifts the ordinal of every constant after it.
     */
    public static enum PointsEvents {
        NEW_USER_EVENT,
        SHARING_EVENT,
        RATING_EVENT,
        QUESTIONS_COMPLETED,
        QUESTIONS_REDONE,
        FINISHED_PRACTICE,
        PRACTICE_REDONE,
        FINISHED_LESSON_SET,
        CORRECT_ANSWERS_LOW,
        CORRECT_ANSWERS_LOW_REDONE,
        CORRECT_ANSWERS_MEDIUM,
        CORRECT_ANSWERS_MEDIUM_REDONE,
        CORRECT_ANSWERS_HIGH,
        CORRECT_ANSWERS_HIGH_REDONE,
        PACE_BONUS,
        PACE_BONUS_REDO,
        EXTRA_PACE_BONUS,
        EXTRA_PACE_BONUS_REDO,
        SUPER_PACE_BONUS,
        SUPER_PACE_BONUS_REDO,
        FINISHED_TEST,
        TEST_REDONE,
        SET_QUESTIONS_REVIEWED,
        QUESTIONS_REVIEWED,
        FLASHCARDS_STUDIED,
        FINISHED_FLASHCARD,
        /**
         * This run of SCHOOL_MATCHER_ constants continues unbroken down to
         * SCHOOL_MATCHER_SELECTIVITY.
         */
        SCHOOL_MATCHER_GENDER,
        SCHOOL_MATCHER_AGE,
        SCHOOL_MATCHER_COUNTRY,
        SCHOOL_MATCHER_LANGUAGE,
        SCHOOL_MATCHER_ETHNICITY,
        SCHOOL_MATCHER_GPA,
        SCHOOL_MATCHER_UNDERGRADUATE_MAJOR,
        SCHOOL_MATCHER_UNDERGRADUATE_INSTITUTE,
        SCHOOL_MATCHER_EDUCATIONAL_BACKGROUND,
        SCHOOL_MATCHER_WORK_EXPERIENCE,
        SCHOOL_MATCHER_MILITARY,
        SCHOOL_MATCHER_ENROLLMENT_DATE,
        SCHOOL_MATCHER_TEACHING_FORMAT,
        SCHOOL_MATCHER_FINANCIAL_AID,
        SCHOOL_MATCHER_CONCENTRATION,
        SCHOOL_MATCHER_POST_MBA,
        SCHOOL_MATCHER_REGION,
        SCHOOL_MATCHER_INTENDED_MAJOR,
        SCHOOL_MATCHER_SCHOOL_SIZE,
        SCHOOL_MATCHER_SCHOOL_SETTINGS,
        SCHOOL_MATCHER_SCHOOL_TYPE,
        SCHOOL_MATCHER_SCHOOL_PUBLIC_PRIVATE,
        SCHOOL_MATCHER_EXTRA_SCHOOL_PREF,
        SCHOOL_MATCHER_TUITION,
        SCHOOL_MATCHER_SELECTIVITY,
        /**
         * The word and deck constants close the enum, so appending after CATEGORY_MASTERED leaves
         * every existing ordinal unchanged.
         */
        WORD_VIEWED,
        WORD_MASTERED,
        VIEW_ALL_WORDS_IN_DECK,
        VIEW_ALL_WORDS_IN_CATEGORY,
        DECK_MASTERED,
        CATEGORY_MASTERED
    };
}

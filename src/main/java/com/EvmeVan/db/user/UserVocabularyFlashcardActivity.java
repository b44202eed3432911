/*
 * Tracks a user's activity on one vocabulary flashcard: review count, bookmark and word-of-the-day
 * flags, a learning state and a link to the VocabularyFlashcard. The learning state is stored as
 * an ordinal of LearningState, and each state maps to a color resource used for display. The table
 * syncs through the creation-date handler.
 */
package com.EvmeVan.db.user;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.EvmeVan.R;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.VocabularyFlashcard;
import com.EvmeVan.db.serverhandlers.LtgServerClientCreationDateHandler;

import java.util.Arrays;
import java.util.List;

public class UserVocabularyFlashcardActivity extends DbElement {
    public static final UserVocabularyFlashcardActivityTable table = new UserVocabularyFlashcardActivityTable();

    public static final DbParcelable<UserVocabularyFlashcardActivity> CREATOR = new DbParcelable<>(UserVocabularyFlashcardActivity.class);

    /**
     * Declared after table, since static initialisation follows source order and table must not be
     * null here.
     */
    public static final UserVocabularyFlashcardActivity properties = table.getElement();

    public DbString device_uuid = new DbString("device_uuid", null);
    public DbInteger review_count = new DbInteger("review_count", 0);
    public DbBoolean is_bookmarked = new DbBoolean("is_bookmarked", false);
    public DbBoolean is_word_of_the_day = new DbBoolean("is_word_of_the_day", false);
    public @DbClientCreationDate DbString client_creation_date = new DbString("client_creation_date", null);
    /**
     * Stores an ordinal, so a new record starts at 0, which is NEW_WORD.
     */
    public DbInteger learning_state = new DbInteger("learning_state", LearningState.NEW_WORD.ordinal());

    public @DbUniqueIndex @DbCascadeDelete DbElementProperty<VocabularyFlashcard> flashcard = new DbElementProperty<>(VocabularyFlashcard.table, "flashcard");

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(device_uuid, review_count, is_bookmarked, is_word_of_the_day, client_creation_date, learning_state, flashcard);
    }

    /**
     * Stored rows hold only ordinals, so the order of these constants must not change or saved
     * states will be read back as different ones.
     */
    public enum LearningState {
        NEW_WORD(R.color.coffee_break),
        DONT_KNOW(R.color.raspberry),
        LEARNING(R.color.light_orange),
        REVIEWING(R.color.highlight),
        MASTERED(R.color.mastered);

        private int colorId;

        LearningState(int colorId) {
            this.colorId = colorId;
        }

        /**
         * Resolves the resource through ContextCompat, which picks the right lookup for the
         * device's API level.
         */
        public int getColor(Context context) {
            return ContextCompat.getColor(context, colorId);
        }
    }

    public static class UserVocabularyFlashcardActivityTable extends DbTable<UserVocabularyFlashcardActivity> {
        public UserVocabularyFlashcardActivityTable() {
            super(UserVocabularyFlashcardActivity.class);
            setServerHandler(new LtgServerClientCreationDateHandler(this));
        }
    }
}

/*
 * Describes a vocabulary deck, which links to one category and holds a list of flashcards, and
 * finds the deck a learner should study next. getFirstActiveDeck walks the categories in the order
 * the category table returns them, then each category's decks. For each deck it compares the
 * activity records of the deck's cards with the deck's card count to decide whether the deck is
 * fully mastered.
 */
package com.EvmeVan.db.content;

import android.support.annotation.Nullable;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity;

import java.util.Arrays;
import java.util.List;

public class VocabularyDeck extends DbElement {
    public static final VocabularyDeckTable table = new VocabularyDeckTable();
    public static final DbParcelable<VocabularyDeck> CREATOR = new DbParcelable<>(VocabularyDeck.class);
    public static final VocabularyDeck properties = VocabularyDeck.table.getElement();

    public DbString title = new DbString("title", null);
    @DbId
    public DbString resource_uri = new DbString("resource_uri", null);
    @DbOrder
    public DbInteger order = new DbInteger("order", null);
    @DbFilter(values = "true")
    public DbBoolean is_active = new DbBoolean("is_active", null);
    @DbUniqueIndex
    public DbString uuid = new DbString("uuid", null);

    /**
     * getFirstActiveDeck compares this link's id with each category's id to find the category that
     * holds the current deck.
     */
    public DbElementProperty<VocabularyCategory> category = new DbElementProperty<>(VocabularyCategory.table, "category");
    public DbListProperty<VocabularyFlashcard> flashcards = new DbListProperty<>(VocabularyFlashcard.table, "flashcards");

    /**
     * Returns the first deck that is not fully mastered, or null if there is none. The search
     * starts at currentDeck, or just after it when moveToNext is true. A null currentDeck starts
     * the search at the first deck of the first category. If currentDeck is never found in its own
     * category, every later category is skipped too and the result is null.
     */
    public static VocabularyDeck getFirstActiveDeck(@Nullable VocabularyDeck currentDeck, boolean moveToNext) {
        List<VocabularyCategory> categories = VocabularyCategory.table.getAll();
        boolean firstDeck = currentDeck==null;
        for (VocabularyCategory category : categories) {
            // Until the current deck has been reached, only the category whose id equals
            // currentDeck's category id is entered. After that, every category matches.
            if (firstDeck || currentDeck.category.getId().equals(category.getIdValue())) {
                List<VocabularyDeck> decks = table.getBy(category);
                for (VocabularyDeck deck : decks) {
                    // Decks ahead of the current one are passed over. On reaching it the flag
                    // flips, so the current deck is checked itself unless moveToNext starts from
                    // the following deck.
                    if (!firstDeck) {
                        if (currentDeck.getIdValue().equals(deck.getIdValue())) {
                            firstDeck = true;
                            if (moveToNext) {
                                // skip the current deck
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }

                    // Loads the activity records whose flashcard is any of this deck's cards.
                    List<UserVocabularyFlashcardActivity> deckFlashcards = UserVocabularyFlashcardActivity.table
                            .getBy(UserVocabularyFlashcardActivity.properties.flashcard, deck.flashcards.getIds());
                    // Example: a deck of 10 cards with 8 activity records is returned here. With
                    // 10 records, each one's state is checked below.
                    if (deckFlashcards.size() < deck.flashcards.getCount(false)) {
                        // at least one card has no activity yet, so the deck can't be 'mastered'
                        return deck;
                    } else {
                        for (UserVocabularyFlashcardActivity deckFlashcard : deckFlashcards) {
                            // The learning state is stored as an integer, so it is compared with
                            // the MASTERED ordinal rather than the enum value.
                            if (deckFlashcard.learning_state.getValue() != UserVocabularyFlashcardActivity.LearningState.MASTERED.ordinal()) {
                                return deck;  // found un-mastered flashcard
                            }
                        }
                    }
                }
            }
        }
        return null; // we did not find un-mastered deck
    }

    @Override
    protected List<DbProperty> getProperties() {
        return Arrays.asList(resource_uri, title, order, uuid, is_active, category, flashcards);
    }

    public static class VocabularyDeckTable extends DbTable<VocabularyDeck> {
        public VocabularyDeckTable() {
            super(VocabularyDeck.class);
            setServerHandler(new LtgServerHandler(this));
        }
    }
}

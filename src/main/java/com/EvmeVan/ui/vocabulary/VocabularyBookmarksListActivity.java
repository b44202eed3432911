/*
 * Lists the flashcards the user has bookmarked, across all decks, reusing the list screen from
 * VocabularyFlashcardListActivity. onCreate first builds a map from flashcard id to the deck that
 * holds it. loadLists picks the records with is_bookmarked set. Each row's subtitle is its deck's
 * title. Tapping a row opens VocabularyBookmarkedFlashcardActivity for a result; when that screen
 * reports a change, the list reloads, and it closes once no bookmarks remain.
 */
package com.EvmeVan.ui.vocabulary;

import android.content.Intent;
import android.os.Bundle;

import com.EvmeVan.db.content.VocabularyDeck;
import com.EvmeVan.db.content.VocabularyFlashcard;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VocabularyBookmarksListActivity extends VocabularyFlashcardListActivity {

    /**
     * Tells the bookmarked-card result apart from any other result, which is passed to the base
     * class.
     */
    private static final int VOCABULARY_BOOKMARKED_FLASHCARD_REQUEST_CODE = 10;
    /**
     * Extra key that VocabularyBookmarkedFlashcardActivity sets to true when it has changed a
     * record.
     */
    public static final String VOCABULARY_BOOKMARKED_FLASHCARD_UPDATED = "vocabulary_bookmarked_flashcard_updated";
    /**
     * Keys come from deck.flashcards.getIds() but are looked up with String ids, so they match
     * only by HashMap equality.
     */
    private Map<Object, VocabularyDeck> deckMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Construct reverse mapping from flashcard id to its deck.
        deckMap = new HashMap<>();
        for(VocabularyDeck deck : VocabularyDeck.table.getAll()) {
            if(!deck.flashcards.getIds().isEmpty()) {
                for(Object flashcardId : deck.flashcards.getIds()) {
                    // A flashcard found in several decks ends up mapped to the last deck visited.
                    deckMap.put(flashcardId, deck);
                }
            }
        }
        // Must run after deckMap is built, because the base onCreate builds the list, whose rows
        // read deckMap.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initActionBar() {
        // Do nothing...
    }

    @Override
    protected void loadLists() {
        // Find flashcards whose UserVocabularyFlashcardActivity has is_bookmarked = true.
        userFlashcards = UserVocabularyFlashcardActivity.table.getBy(
                UserVocabularyFlashcardActivity.properties.is_bookmarked, true);
        // Ids follow the order of userFlashcards; the base class sorts the resulting flashcards by
        // word afterwards.
        List<String> flashcardIds = new ArrayList<>();
        for(UserVocabularyFlashcardActivity userFlashcard : userFlashcards) {
            flashcardIds.add(userFlashcard.flashcard.getId());
        }
        flashcards = VocabularyFlashcard.table.getByIds(flashcardIds);
    }

    @Override
    protected String getSubtitle(int position) {
        // position indexes the same list that initFlashcardList sorted in place, so it matches the
        // row being bound.
        String flashcardId = flashcards.get(position).resource_uri.getValue();
        return deckMap.get(flashcardId).title.getValue();
    }

    @Override
    protected void goToFlashcard(String flashcardId) {
        // Passes the card's deck and id; the opened screen finds its single card by
        // first_flashcard_id.
        Intent intent = new Intent(this, VocabularyBookmarkedFlashcardActivity.class);
        intent.putExtra(KEY_VOCABULARY_DECK, deckMap.get(flashcardId));
        intent.putExtra("first_flashcard_id", flashcardId);
        startActivityForResult(intent, VOCABULARY_BOOKMARKED_FLASHCARD_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == VOCABULARY_BOOKMARKED_FLASHCARD_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                // Reloads only when the card screen reports a change; a plain return keeps the
                // current list.
                if(data.getBooleanExtra(VOCABULARY_BOOKMARKED_FLASHCARD_UPDATED, false)) {
                    // User has changed the bookmarked status of current flashcard inside
                    // VocabularyBookmarkedFlashcardActivity, so we should reflect that
                    // whenever we return back to the parent activity (VocabularyBookmarksListActivity).
                    initFlashcardList();
                    // Checked after the reload, so removing the last bookmark closes this screen
                    // too.
                    if(userFlashcards.size() == 0) {
                        // No bookmarked flashcard exists from user. Close current activity.
                        finish();
                    }
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

package com.EvmeVan.ui.vocabulary;

import com.EvmeVan.db.user.UserVocabularyFlashcardActivity;

import java.util.Collections;
import java.util.List;

/**
 * A special case of VocabularyDeckActivity, intended to display the Word of the Day.
 */
public class VocabularyWodActivity extends VocabularyDeckActivity {

    @Override
    /**
     * Start with the flashcard whose id was passed in the intent, if it is found
     */
    protected List<UserVocabularyFlashcardActivity> selectNewFlashcards(UserVocabularyFlashcardActivity lastUserFlashcard) {

        // Only the first card is chosen by id; every later card uses the normal selection.
        if (lastUserFlashcard == null) {
            // If the extra is missing, equals(null) is false for every card and selection falls
            // back to the parent.
            String flashcardUri = getIntent().getStringExtra("first_flashcard_id");
            for (List<UserVocabularyFlashcardActivity> userFlashcardList : userFlashcardsMap.values()) {
                for (UserVocabularyFlashcardActivity userFlashcard : userFlashcardList) {
                    if (userFlashcard.flashcard.getId().equals(flashcardUri)) {
                        // The first matching card ends the search, even if other lists hold the
                        // same id.
                        return Collections.singletonList(userFlashcard);
                    }
                }
            }
        }

        return super.selectNewFlashcards(lastUserFlashcard);
    }

    @Override
    protected String getSourceName() {
        return "WOD";
    }
}

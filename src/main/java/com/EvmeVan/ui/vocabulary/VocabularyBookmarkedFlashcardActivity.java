/*
 * Shows a single bookmarked flashcard, chosen by the "first_flashcard_id" extra, using the deck
 * screen from VocabularyDeckActivity. initUserFlashcards loads the user records for that
 * flashcard, and selectNewFlashcards picks the matching record as a one-card list. The home
 * button, the back button and moving to the next card all go through finishFlashcard.
 * finishFlashcard saves any state changes and tells the calling list whether it must reload.
 */
package com.EvmeVan.ui.vocabulary;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.VocabularyFlashcard;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VocabularyBookmarkedFlashcardActivity extends VocabularyDeckActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // The up button ends the screen the same way back does, so edits made here are saved and
        // reported to the caller.
        if(item.getItemId() == android.R.id.home) {
            finishFlashcard();
            isHandled = true;
        }
        else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu must be inflated first, or findItem would have no flashcard_list item to
        // hide.
        super.onCreateOptionsMenu(menu);
        MenuItem itemFlashcardList = menu.findItem(R.id.flashcard_list);
        itemFlashcardList.setVisible(false);
        return true;
    }

    @Override
    protected List<UserVocabularyFlashcardActivity> selectNewFlashcards(UserVocabularyFlashcardActivity lastUserFlashcard) {
        // Searches every learning-state group for the record whose flashcard id matches the extra,
        // and the outer break stops at the first match; with no match an empty list is returned
        // rather than null.
        String flashcardId = getIntent().getStringExtra("first_flashcard_id");
        List<UserVocabularyFlashcardActivity> resultList = null;
        for(List<UserVocabularyFlashcardActivity> userFlashcardList : userFlashcardsMap.values()) {
            for(UserVocabularyFlashcardActivity userFlashcard : userFlashcardList) {
                if(userFlashcard.flashcard.getId().equals(flashcardId)) {
                    resultList = Collections.singletonList(userFlashcard);
                    break;
                }
            }
            if(resultList != null) {
                break;
            }
        }
        if(resultList == null) {
            resultList = new ArrayList<>();
        }
        return resultList;
    }

    @Override
    protected void initUserFlashcards() {
        String flashcardId = getIntent().getStringExtra("first_flashcard_id");
        VocabularyFlashcard flashcard = VocabularyFlashcard.table.getById(flashcardId);
        List<UserVocabularyFlashcardActivity> userFlashcards =
                UserVocabularyFlashcardActivity.table.getBy(UserVocabularyFlashcardActivity.properties.flashcard,
                flashcard.getIdValue());
        userFlashcardsMap = new HashMap<>();
        // All records for this flashcard are filed under the learning state of the first one; with
        // no records the map stays empty and selectNewFlashcards yields an empty list.
        if(userFlashcards.size() > 0) {
            UserVocabularyFlashcardActivity.LearningState learningState =
                    Util.getEnumValue(UserVocabularyFlashcardActivity.LearningState.class,
                    userFlashcards.get(0).learning_state.getValue());
            userFlashcardsMap.put(learningState, userFlashcards);
        }
    }

    @Override
    protected void initActionBar() {
        // Do nothing...
    }

    @Override
    protected void goNextFlashcard() {
        finishFlashcard();
    }

    @Override
    public void onBackPressed() {
        finishFlashcard();
    }

    @Override
    protected void initVocabularyProgressSection() {
        // Do nothing...
    }

    private void finishFlashcard() {
        // A bookmarked word can be removed by user. Therefore, pass the updated information
        // to the parent activity.
        Intent result = getIntent();
        if(updatedUserFlashcards.size() > 0) {
            updateDatabase();
            result.putExtra(VocabularyBookmarksListActivity.VOCABULARY_BOOKMARKED_FLASHCARD_UPDATED, true);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected boolean isAllMastered() {
        // Reports the deck as never fully mastered.
        return false;
    }

    @Override
    protected String getSourceName() {
        // Names the source of the flashcard screen as "Bookmark".
        return "Bookmark";
    }

    @Override
    protected void updateCurrentUserFlashcard(UserVocabularyFlashcardActivity userFlashcard,
                                              UserVocabularyFlashcardActivity.LearningState newState) {
        // Stamps the record with this device and the current UTC time, and stores the state as its
        // enum ordinal, the same integer form that the list screens decode. Adding the record to
        // updatedUserFlashcards is what makes finishFlashcard write to the database.
        userFlashcard.device_uuid.set(LtgApp.ANDROID_UID);
        userFlashcard.client_creation_date.set(Util.getUtcDate());
        userFlashcard.learning_state.set(newState.ordinal());
        userFlashcardsWithUpdatedState.add(userFlashcard);
        updatedUserFlashcards.add(userFlashcard);
    }
}

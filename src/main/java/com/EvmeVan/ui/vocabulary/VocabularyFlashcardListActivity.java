/*
 * Shows a deck's flashcards in a list sorted by word, each with a coloured dot for its learning
 * state. onCreate reads the deck from the intent, then calls initActionBar and initFlashcardList.
 * initFlashcardList calls the overridable loadLists, maps each flashcard to a state (NEW_WORD when
 * the user has no record), sorts the cards and attaches a FlashcardAdapter. Tapping a row logs an
 * analytics event and calls goToFlashcard, which by default hands the chosen id back to the
 * caller. Subclasses change the data and behaviour through loadLists, getSubtitle, goToFlashcard
 * and initActionBar.
 */
package com.EvmeVan.ui.vocabulary;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.VocabularyDeck;
import com.EvmeVan.db.content.VocabularyFlashcard;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity;
import com.EvmeVan.util.SimpleDividerItemDecoration;
import com.EvmeVan.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VocabularyFlashcardListActivity extends LtgActivity {

    /**
     * Extra key for the deck parcelable; the bookmarks list also uses it when it opens a card.
     */
    public static final String KEY_VOCABULARY_DECK = "vocabulary_deck";

    private VocabularyDeck deck;
    private RecyclerView flashcardList;

    /**
     * Filled by loadLists and sorted in place by initFlashcardList; subclasses replace both lists
     * by overriding loadLists.
     */
    protected List<VocabularyFlashcard> flashcards;
    protected List<UserVocabularyFlashcardActivity> userFlashcards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocabulary_flashcard_list);
        // A list of flashcards will be displayed for this deck.
        deck = getIntent().getParcelableExtra(KEY_VOCABULARY_DECK);
        // Views are looked up after setContentView; initFlashcardList needs flashcardList, so this
        // must come first.
        flashcardList = (RecyclerView) findViewById(R.id.flashcard_list);
        initActionBar();
        initFlashcardList();
    }

    protected void initActionBar() {
        ActionBar actionBar = this.getActionBar();
        // getActionBar returns null when the theme provides no action bar, so the title is set
        // only when one exists.
        if(actionBar != null) {
            actionBar.setTitle(deck.title.getValue());
        }
    }

    protected void loadLists() {
        // Fetch a list of flashcards and user flashcards of current deck.
        flashcards = deck.flashcards.getAll();
        // Fetches the user records for every flashcard id in the deck in one query.
        userFlashcards = UserVocabularyFlashcardActivity.table.getBy(
                UserVocabularyFlashcardActivity.properties.flashcard, deck.flashcards.getIds());
    }

    protected String getSubtitle(int position) {
        // Null means no subtitle, so the base list leaves the subtitle view as its layout defines.
        return null;
    }

    protected void goToFlashcard(String flashcardId) {
        // Reusing the launch intent keeps the deck extra in the result, next to the chosen
        // flashcard id.
        Intent returnIntent = getIntent();
        returnIntent.putExtra("first_flashcard_id", flashcardId);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * May run again to refresh the list, as the bookmarks screen does; each call reloads data and
     * installs a new adapter.
     */
    protected void initFlashcardList() {

        loadLists();
        // Use a linear layout manager.
        flashcardList.setLayoutManager(new LinearLayoutManager(this));
        // A refresh keeps the one divider already there.
        if (flashcardList.getItemDecorationCount() == 0)
            flashcardList.addItemDecoration(new SimpleDividerItemDecoration(this));

        // Construct a map which maps vocabulary flashcard id to learning state.
        Map<String, UserVocabularyFlashcardActivity.LearningState> learningStateMap = new HashMap<>();
        // Keys are the user record's flashcard reference string; a later record for the same
        // flashcard overwrites an earlier one.
        for(UserVocabularyFlashcardActivity userFlashcard : userFlashcards) {
            UserVocabularyFlashcardActivity.LearningState learningState =
                    Util.getEnumValue(UserVocabularyFlashcardActivity.LearningState.class,
                                      userFlashcard.learning_state.getValue());
            learningStateMap.put(userFlashcard.flashcard.getStringValue(), learningState);
        }
        for(VocabularyFlashcard flashcard : flashcards) {
            // For example, in a deck with cards A and B where only A has a user record, B is
            // mapped to NEW_WORD.
            if(!learningStateMap.containsKey(flashcard.getIdValue())) {
                // User has not seen this word yet, so new word should be displayed.
                learningStateMap.put(flashcard.getIdValue(), UserVocabularyFlashcardActivity.LearningState.NEW_WORD);
            }
        }

        // Sort flashcard list by words (ascending order).
        Collections.sort(flashcards, new Comparator<VocabularyFlashcard>() {
            @Override
            public int compare(VocabularyFlashcard flashcard1, VocabularyFlashcard flashcard2) {
                // String.compareTo is case-sensitive, so "Zebra" sorts before "apple" because
                // uppercase letters have lower code points.
                return flashcard1.word.getValue().compareTo(flashcard2.word.getValue());
            }
        });

        // Update UI with vocabulary flashcard card information.
        flashcardList.setAdapter(new FlashcardAdapter(flashcards, learningStateMap));
    }

    /**
     * Binds one row per flashcard: the word, the state dot, an optional subtitle, and a click
     * handler.
     */
    private class FlashcardAdapter extends RecyclerView.Adapter<FlashcardAdapter.FlashcardHolder> {

        private List<VocabularyFlashcard> flashcards;
        private Map<String, UserVocabularyFlashcardActivity.LearningState> learningStateMap;
        private Map<UserVocabularyFlashcardActivity.LearningState, Drawable> drawableIndicatorMap;

        FlashcardAdapter(List<VocabularyFlashcard> flashcards,
                         Map<String, UserVocabularyFlashcardActivity.LearningState> learningStateMap) {
            this.flashcards = flashcards;
            this.learningStateMap =  learningStateMap;
            drawableIndicatorMap = new HashMap<>();
            // Builds one oval drawable per learning state once, and every row showing that state
            // shares it.
            for(final UserVocabularyFlashcardActivity.LearningState state : UserVocabularyFlashcardActivity.LearningState.values()) {
                GradientDrawable shape =  new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(state.getColor(VocabularyFlashcardListActivity.this));
                drawableIndicatorMap.put(state, shape);
            }
        }

        @Override
        public FlashcardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.list_item_vocabulary_flashcard, parent, false);
            return new FlashcardHolder(view);
        }

        @Override
        public void onBindViewHolder(FlashcardHolder holder, int position) {
            final VocabularyFlashcard flashcard = flashcards.get(position);
            holder.wordView.setText(flashcard.word.getValue());
            final UserVocabularyFlashcardActivity.LearningState state = learningStateMap.get(flashcard.getIdValue());
            holder.stateIndicator.setBackground(drawableIndicatorMap.get(state));
            String subtitle = getSubtitle(position);
            // Only a non-empty subtitle is set and made visible; otherwise the view is left
            // untouched.
            if(!TextUtils.isEmpty(subtitle)) {
                holder.subtitleView.setText(subtitle);
                holder.subtitleView.setVisibility(View.VISIBLE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picks the analytics label by the state's ordinal, so the string array must
                    // list labels in enum order.
                    String eventValue = getResources().getStringArray(
                            R.array.vocabulary_event_learning_state)[state.ordinal()];
                    new AnalyticsEvent("Voc Flashcard List")
                            .set("Select Word", eventValue, false).send();
                    // Calls the overridable goToFlashcard: the base class returns the id to the
                    // caller, while the bookmarks list opens the card.
                    goToFlashcard(flashcard.getIdValue());
                }
            });
        }

        @Override
        public int getItemCount() {
            return flashcards.size();
        }

        /**
         * Caches the row's views so binding does not look them up again.
         */
        class FlashcardHolder extends RecyclerView.ViewHolder {
            TextView wordView;
            TextView subtitleView;
            View stateIndicator;
            FlashcardHolder(View itemView) {
                super(itemView);
                wordView = (TextView) itemView.findViewById(R.id.word);
                subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
                stateIndicator = itemView.findViewById(R.id.state_indicator);
            }
        }
    }
}

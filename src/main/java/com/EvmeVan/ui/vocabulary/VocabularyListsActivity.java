/*
 * Shows the vocabulary categories that have decks with flashcards, each with its decks, and the
 * words in each learning state. initVocabularyLists builds the category and deck lists and hands
 * them to VocabularyAdapter, which counts words per learning state for every deck and category.
 * Headers show category progress bars and mastered banners, and pager items show deck progress
 * with an expand/collapse arrow. Selecting a deck opens VocabularyDeckActivity and stores its id
 * as the active deck. onResume recounts and reselects that deck once the user flashcard table
 * reports a newer update time.
 */
package com.EvmeVan.ui.vocabulary;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.VocabularyCategory;
import com.EvmeVan.db.content.VocabularyDeck;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity.LearningState;
import com.EvmeVan.ui.view.ComplexList;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VocabularyListsActivity extends LtgActivity {

    private ComplexList vocabularyList;
    private RelativeLayout emptyScreenSection;
    /**
     * One inner list of decks per shown category, in the same order as the adapter's category
     * list. It is null until onCreate runs and stays empty when no category qualifies.
     */
    private List<List<VocabularyDeck>> decksMap;
    private VocabularyAdapter adapter;
    /**
     * Snapshot of the flashcard table's last-update time, compared in onResume to decide whether
     * the counts are stale.
     */
    private long currentUpdateTime;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.vocabulary_list, menu);

        MenuItem welcomeCardItem = menu.findItem(R.id.welcome_card);
        // mutate() gives this menu icon its own drawable state, so the white tint does not spread
        // to other users of the same drawable.
        Drawable drawable = welcomeCardItem.getIcon().mutate();
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        welcomeCardItem.setIcon(drawable);
        // Visible while decksMap is not built yet or holds at least one category, so the item is
        // hidden only on the empty screen.
        welcomeCardItem.setVisible(decksMap == null || decksMap.size() > 0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = true;

        if (item.getItemId() == R.id.welcome_card) {
            new AnalyticsEvent("Voc Welcome Card").send();
            Intent intent = new Intent(this, VocabularyWelcomeCardActivity.class);
            intent.putExtra("show_welcome_card", true);
            // Clears the flag read in onPagerItemSelect, so opening a deck later does not show the
            // welcome card a second time.
            LocalStorage.getInstance().set("show_welcome_card", false);
            startActivity(intent);
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocabulary_list);

        vocabularyList = (ComplexList) findViewById(R.id.vocabulary_list);
        emptyScreenSection = (RelativeLayout) findViewById(R.id.empty_screen_section);

        initVocabularyLists();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh the lists if the user's flashcard data changed.
        if (adapter != null && currentUpdateTime < UserVocabularyFlashcardActivity.table.getLastUpdate()) {
            // Only the counts are rebuilt here; the set of categories and decks stays as
            // initVocabularyLists built it. In the empty state adapter is null and nothing
            // refreshes.
            currentUpdateTime = UserVocabularyFlashcardActivity.table.getLastUpdate();
            adapter.update();
            adapter.notifyDataSetChanged();
            // Re-applies the stored active deck, which may have changed if a deck was opened while
            // this screen was in the background.
            updateActiveCategoryDeck();
        }
    }

    /**
     * Collects categories and their decks, keeping only decks whose flashcards.getCount(false) is
     * above zero. A category left with no decks is dropped, so every inner list in decksMap is
     * non-empty and its index matches involvedCategories.
     */
    private void initVocabularyLists() {
        currentUpdateTime = UserVocabularyFlashcardActivity.table.getLastUpdate();
        decksMap = new ArrayList<>();
        List<VocabularyCategory> involvedCategories = new ArrayList<>();

        for (VocabularyCategory category : VocabularyCategory.table.getAll()) {
            List<VocabularyDeck> involvedDecks = new ArrayList<>();

            for (VocabularyDeck deck : VocabularyDeck.table.getBy(category)) {
                if (deck.flashcards.getCount(false) > 0) {
                    involvedDecks.add(deck);
                }
            }

            if (involvedDecks.size() > 0) {
                decksMap.add(involvedDecks);
                involvedCategories.add(category);
            }
        }

        // Both lists are appended together, so their sizes always match and either test alone
        // decides the empty screen.
        if (involvedCategories.size() <= 0 || decksMap.size() <= 0) {
            vocabularyList.setVisibility(View.GONE);
            emptyScreenSection.setVisibility(View.VISIBLE);
        } else {
            adapter = new VocabularyAdapter(involvedCategories, decksMap);
            vocabularyList.setAdapter(adapter);

            vocabularyList.setBorderColor(ContextCompat.getColor(this, R.color.light_gray));
            vocabularyList.setSelectedItemColor(ContextCompat.getColor(this, R.color.darken));
            vocabularyList.setBorderRadius(0);

            updateActiveCategoryDeck();
        }
    }

    /**
     * Searches the categories in order and the decks within each, and stops at the first deck
     * whose id equals the stored active id. If no id is stored or none matches, the list's
     * selection is left as it was.
     */
    private void updateActiveCategoryDeck() {
        if (decksMap != null) {
            String activeDeckId = LocalStorage.getInstance().get("active_vocabulary_deck");

            for (int categoryPosition = 0; categoryPosition < decksMap.size(); categoryPosition++) {
                List<VocabularyDeck> categoryDecksMap = decksMap.get(categoryPosition);
                for (int deckPosition = 0; deckPosition < categoryDecksMap.size(); deckPosition++) {
                    VocabularyDeck deck = categoryDecksMap.get(deckPosition);
                    if (deck.getIdValue().equals(activeDeckId)) {
                        vocabularyList.setCurrentSelectedItem(categoryPosition);
                        vocabularyList.setSelectedPagerCurrentItem(deckPosition);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Feeds ComplexList with one header per category and one pager item per deck. All lookups use
     * the same category index and deck index as decksMap.
     */
    public class VocabularyAdapter extends ComplexList.ComplexListAdapter {

        private List<VocabularyCategory> categories;
        private List<List<VocabularyDeck>> decksMap;
        /**
         * Every pager item view created since the last update(). The expand button walks this set
         * so all items expand or collapse together.
         */
        private Set<View> pagerItemViews;
        /**
         * Per category: the word count for each learning state, indexed like categories.
         */
        private List<Map<LearningState, Integer>> categoriesLearningStateCountMap;
        /**
         * Per category, then per deck: the word count for each learning state, indexed like
         * decksMap.
         */
        private List<List<Map<LearningState, Integer>>> learningStateCountMap;
        /**
         * Tallest expanded progress height measured so far. It starts at zero and only grows, so
         * the pager height fits the largest deck.
         */
        private int vocabularyProgressHeight;

        VocabularyAdapter(List<VocabularyCategory> categories, List<List<VocabularyDeck>> decksMap) {
            this.categories = categories;
            this.decksMap = decksMap;
            update();
        }

        /**
         * Maps each flashcard key to its stored learning state, then counts states per deck and
         * per category. If two rows share a flashcard key, the later row in getAll() wins. Keys
         * come from flashcard.getStringValue(), and they are looked up by the objects from
         * deck.flashcards.getIds(), so a card is counted only when the two are equal.
         */
        void update() {
            Map<Object, LearningState> flashcardToStateMap = new HashMap<>();
            List<UserVocabularyFlashcardActivity> userFlashcardList = UserVocabularyFlashcardActivity.table.getAll();

            for (UserVocabularyFlashcardActivity userFlashcard : userFlashcardList) {
                LearningState state = (LearningState) Util.getEnumValue(LearningState.class, userFlashcard.learning_state.getValue());
                flashcardToStateMap.put(userFlashcard.flashcard.getStringValue(), state);
            }

            // New lists replace the old ones instead of being cleared, so any earlier reference
            // keeps its old counts.
            learningStateCountMap = new ArrayList<>();
            categoriesLearningStateCountMap = new ArrayList<>();

            for (int categoryIndex = 0; categoryIndex < categories.size(); ++categoryIndex) {
                Map<LearningState, Integer> categoryLearningStateCountMap = new HashMap<>();

                // Seeds every state with zero so callers can unbox get(state) without meeting a
                // null.
                for (LearningState state : LearningState.values()) {
                    categoryLearningStateCountMap.put(state, 0);
                }

                List<Map<LearningState, Integer>> decksLearningStateCountMap = new ArrayList<>();

                // Calculating decks state.
                List<VocabularyDeck> decks = decksMap.get(categoryIndex);
                int categoryNewWordCount = 0;

                for (int deckIndex = 0; deckIndex < decks.size(); ++deckIndex) {
                    VocabularyDeck deck = decks.get(deckIndex);
                    Map<LearningState, Integer> deckLearningStateCountMap = new HashMap<>();

                    for (LearningState state : LearningState.values()) {
                        deckLearningStateCountMap.put(state, 0);
                    }

                    int deckStatesWithoutNewWordCount = 0;

                    for (Object flashcardId : deck.flashcards.getIds()) {
                        LearningState learningState = flashcardToStateMap.get(flashcardId);
                        // Cards with no stored state or marked NEW_WORD are skipped here. Their
                        // total is derived after the loop.
                        if (learningState != null && learningState != LearningState.NEW_WORD) {
                            Integer categoryCount = categoryLearningStateCountMap.get(learningState);
                            categoryCount = (categoryCount != null ? categoryCount + 1 : 1);
                            categoryLearningStateCountMap.put(learningState, categoryCount);
                            Integer deckCount = deckLearningStateCountMap.get(learningState);
                            deckCount = (deckCount != null ? deckCount + 1 : 1);
                            deckLearningStateCountMap.put(learningState, deckCount);
                            deckStatesWithoutNewWordCount += 1;
                        }
                    }

                    // For example, a deck counting 10 cards, with 2 stored as MASTERED and 1 in
                    // another non-new state, gives deckStatesWithoutNewWordCount 3 and a NEW_WORD
                    // count of 7. Cards the user never touched are therefore counted as new.
                    int newWordCount = deck.flashcards.getCount(false) - deckStatesWithoutNewWordCount;
                    categoryNewWordCount += newWordCount;
                    deckLearningStateCountMap.put(LearningState.NEW_WORD, newWordCount);
                    decksLearningStateCountMap.add(deckLearningStateCountMap);
                }

                learningStateCountMap.add(decksLearningStateCountMap);
                categoryLearningStateCountMap.put(LearningState.NEW_WORD, categoryNewWordCount);
                categoriesLearningStateCountMap.add(categoryLearningStateCountMap);
            }

            // Forgets the views created before this update, so the expand button only affects
            // views made from the new counts.
            pagerItemViews = new HashSet<>();
        }

        @Override
        protected View onCreateHeaderView(ViewGroup parent, int position) {
            View headerView = getLayoutInflater().inflate(R.layout.vocabulary_category_view, parent, false);
            TextView headerTitle = (TextView) headerView.findViewById(R.id.header_title);
            TextView headerSubtitle = (TextView) headerView.findViewById(R.id.header_subtitle);
            LinearLayout learningProgress = (LinearLayout) headerView.findViewById(R.id.learning_progress);
            FrameLayout masteredBanner = (FrameLayout) headerView.findViewById(R.id.mastered_banner);

            VocabularyCategory category = categories.get(position);
            headerTitle.setText(category.title.getValue());

            Map<LearningState, Integer> stateToWordCount = categoriesLearningStateCountMap.get(position);

            // The total includes NEW_WORD, so it is the category's whole card count as tallied in
            // update().
            int totalWordCount = 0;
            for (LearningState state : LearningState.values()) {
                totalWordCount += stateToWordCount.get(state);
            }

            int masteredWordCount = stateToWordCount.get(LearningState.MASTERED);

            headerSubtitle.setText(getString(R.string.mastered_count, masteredWordCount, totalWordCount));

            // Child i of learning_progress stands for LearningState.values()[i], so the layout
            // needs no more children than there are states. Each weight is a share of the total: 3
            // mastered out of 12 words gives a weight of 0.25.
            for (int childIndex = 0; childIndex < learningProgress.getChildCount(); ++childIndex) {
                View learningState = learningProgress.getChildAt(childIndex);
                LearningState state = LearningState.values()[childIndex];
                int stateWordCount = stateToWordCount.get(state);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) learningState.getLayoutParams();
                params.weight = (float) stateWordCount / totalWordCount;
                learningState.setLayoutParams(params);
            }

            // The banner shows only when every word is mastered, for example 12 of 12.
            if (masteredWordCount == totalWordCount) {
                masteredBanner.setVisibility(View.VISIBLE);
            }

            // The selected header starts in the state onHeaderViewSelected(…, true) ends in: white
            // title and a hidden banner.
            if (position == vocabularyList.getCurrentSelectedItem()) {
                headerTitle.setTextColor(Color.WHITE);
                masteredBanner.setAlpha(0);
            }

            return headerView;
        }

        @Override
        protected View onCreatePagerItemView(ViewGroup parent, final int pagerPosition, int position) {
            final View pagerItem = getLayoutInflater().inflate(R.layout.vocabulary_pager_item_view, parent, false);

            final VocabularyProgressView vocabularyProgress = (VocabularyProgressView) pagerItem.findViewById(R.id.vocabulary_progress);
            final ImageButton expandCollapseButton = (ImageButton) pagerItem.findViewById(R.id.expand_collapse_button);
            final FrameLayout masteredBanner = (FrameLayout) pagerItem.findViewById(R.id.mastered_banner);

            // Registered so that any item's expand button can sync this item too.
            pagerItemViews.add(pagerItem);

            VocabularyDeck deck = decksMap.get(pagerPosition).get(position);
            vocabularyProgress.setHeaderTitle(deck.title.getValue());

            Map<LearningState, Integer> stateToWordCountMap = learningStateCountMap.get(pagerPosition).get(position);
            vocabularyProgress.setProgress(stateToWordCountMap);
            vocabularyProgress.showSubtitleWhenCollapsed(true);

            int totalWordCount = 0;
            for (LearningState state : LearningState.values()) {
                totalWordCount += stateToWordCountMap.get(state);
            }

            // The Integer from the map is unboxed here, so values are compared, not references.
            if (stateToWordCountMap.get(LearningState.MASTERED) == totalWordCount) {
                masteredBanner.setVisibility(View.VISIBLE);
            }

            expandCollapseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AnalyticsEvent("Deck Detailed Status").send();

                    // Toggles the pager first, then reads isExpanded() for the new state. The
                    // tapped item animates for 400 ms while the others switch at once.
                    vocabularyList.expandCollapsePager(pagerPosition);
                    for (View currentPagerItem : pagerItemViews) {
                        int duration = (currentPagerItem == pagerItem) ? 400 : 0;
                        expandCollapsePagerItem(currentPagerItem, vocabularyList.isExpanded(), duration);
                    }
                }
            });

            // Heights are only known after layout, so sizing waits for a global layout pass.
            pagerItem.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int expandedHeight = vocabularyProgress.getExpandedHeight();
                    int arrowButtonHeight = expandCollapseButton.getHeight();

                    // The first onGlobalLayout returns a zero height,
                    // which is weird and breaks the layout.
                    if (expandedHeight <= 0 || arrowButtonHeight <= 0) {
                        return;
                    }

                    // Removed once valid heights arrive, so each item sizes the pager only once.
                    pagerItem.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // The pager grows only when this item is taller than any seen before; the
                    // collapsed height comes from that same item. For example, an expanded height
                    // of 300 and a button height of 48 set the expanded item height to 348.
                    if (expandedHeight > vocabularyProgressHeight) {
                        vocabularyProgressHeight = expandedHeight;
                        int expandedItemHeight = expandedHeight + arrowButtonHeight;
                        int collapsedItemHeight = vocabularyProgress.getCollapsedHeight() + arrowButtonHeight;

                        vocabularyList.setPagerItemHeight(collapsedItemHeight);
                        vocabularyList.setPagerItemExpandedHeight(expandedItemHeight);
                    }

                    // Brings a newly laid-out item to the list's current expand state without
                    // animation, so it matches the items already shown.
                    expandCollapsePagerItem(pagerItem, vocabularyList.isExpanded(), 0);
                }
            });

            return pagerItem;
        }

        @Override
        protected void onSelect(final int position, View headerView) {
            onHeaderViewSelected(headerView, true);
        }

        @Override
        protected void onDeselect(int position, View headerView) {
            onHeaderViewSelected(headerView, false);
        }

        @Override
        protected void onPagerItemSelect(int pagerPosition, int position, View pagerItemView) {
            VocabularyDeck deck = decksMap.get(pagerPosition).get(position);
            VocabularyCategory category = deck.category.get();

            new AnalyticsEvent("Select Voc Deck ").set("Deck", deck.title.getValue(), false).send();
            new AnalyticsEvent("Select Voc Category").set("Category", category.title.getValue(), false).send();

            Intent intent = new Intent(VocabularyListsActivity.this, VocabularyDeckActivity.class);
            intent.putExtra("vocabulary_deck", deck);

            // Determine whether to show the welcome card(first time) or not.
            boolean showWelcomeCard = LocalStorage.getInstance().getBoolean("show_welcome_card", true);
            intent.putExtra("show_welcome_card", showWelcomeCard);

            //Set show_welcome_card=false
            LocalStorage.getInstance().set("show_welcome_card", false);

            // Remember the opened deck as the active one.
            LocalStorage.getInstance().set("active_vocabulary_deck", deck.getIdValue());

            startActivity(intent);
        }

        @Override
        protected int getCount() {
            return categories.size();
        }

        @Override
        protected int getPagerItemCount(int position) {
            return decksMap.get(position).size();
        }

        @Override
        protected int getBorderColor(int position) {
            Map<LearningState, Integer> categoryLearningStateCountMap = categoriesLearningStateCountMap.get(position);

            // maxCount starts at 1, so a state with zero words never wins, and MASTERED is never
            // chosen in the loop. MASTERED is used only when every other state has zero words.
            // With >=, a tie goes to the state that comes later in values().
            int maxCount = 1;
            LearningState stateWithMaxCount = LearningState.MASTERED;

            for (LearningState state : LearningState.values()) {
                int currentCount = categoryLearningStateCountMap.get(state);
                if (state != LearningState.MASTERED && currentCount >= maxCount) {
                    maxCount = currentCount;
                    stateWithMaxCount = state;
                }
            }

            return stateWithMaxCount.getColor(VocabularyListsActivity.this);
        }

        @Override
        protected int getPagerItemBorderColor(int pagerPosition, int position) {
            // Applies the same rule as getBorderColor to one deck's counts.
            Map<LearningState, Integer> deckLearningStateCountMap = learningStateCountMap.get(pagerPosition).get(position);

            int maxCount = 1;
            LearningState stateWithMaxCount = LearningState.MASTERED;

            for (LearningState state : LearningState.values()) {
                int currentCount = deckLearningStateCountMap.get(state);
                if (state != LearningState.MASTERED && currentCount >= maxCount) {
                    maxCount = currentCount;
                    stateWithMaxCount = state;
                }
            }

            return stateWithMaxCount.getColor(VocabularyListsActivity.this);
        }

        /**
         * Selecting animates the title from cyan to white while the mastered banner fades from 1
         * to 0 and moves up to minus the list's vertical margin. Deselecting runs the reverse:
         * white to cyan, and the banner fades in from that offset back to 0. Both run for 300 ms.
         */
        private void onHeaderViewSelected(View headerView, final boolean isSelected) {
            final TextView headerTitle = (TextView) headerView.findViewById(R.id.header_title);
            final FrameLayout masteredBanner = (FrameLayout) headerView.findViewById(R.id.mastered_banner);

            final int cyanColor = ContextCompat.getColor(VocabularyListsActivity.this, R.color.cyan);
            final int verticalMoveOffset = vocabularyList.getVerticalMargin();

            final ValueAnimator titleAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), isSelected ? cyanColor : Color.WHITE,
                    !isSelected ? cyanColor : Color.WHITE);
            titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    headerTitle.setTextColor((int) animation.getAnimatedValue());
                    float alpha = animation.getAnimatedFraction();
                    // These values serve deselection: alpha rises with the fraction and
                    // translation goes from -offset to 0. Selection overrides both just below.
                    float translationY = (animation.getAnimatedFraction() - 1) * verticalMoveOffset;
                    if (isSelected) {
                        alpha = 1 - animation.getAnimatedFraction();
                        translationY = -animation.getAnimatedFraction() * verticalMoveOffset;
                    }
                    masteredBanner.setAlpha(alpha);
                    masteredBanner.setTranslationY(translationY);
                }
            });

            titleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            titleAnimator.setDuration(300).start();
        }

        /**
         * Expands or collapses one item's progress view and rotates its arrow from 0 to 180
         * degrees when expanding, or from 180 to 0 when collapsing. A duration of 0 moves both
         * straight to their end state.
         */
        private void expandCollapsePagerItem(View pagerItemView, boolean toExpand, int duration) {
            VocabularyProgressView vocabularyProgress = (VocabularyProgressView) pagerItemView.findViewById(R.id.vocabulary_progress);
            vocabularyProgress.expandCollapse(toExpand, duration);

            final View expandCollapseButton = pagerItemView.findViewById(R.id.expand_collapse_button);
            ValueAnimator animator = ValueAnimator.ofFloat(toExpand ? 0f : 180f, !toExpand ? 0f : 180f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    expandCollapseButton.setRotation((float) animation.getAnimatedValue());
                }
            });
            animator.setDuration(duration);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }
}

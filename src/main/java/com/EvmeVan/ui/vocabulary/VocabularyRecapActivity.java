/*
 * Fills in the recap screen shown after a flashcard session on one vocabulary deck, on top of the
 * shared practice recap. initVocabularySection reads the deck from the intent, counts the deck's
 * cards in each learning state and feeds the progress view. initButtons, initRecapHeader and both
 * points methods rely on the deck and learningStateMap it sets. showPointsAnimations gathers the
 * session's points awards into two parallel lists holding an event and a uuid at each index,
 * queues one animation per award type 2000 ms apart, and passes both lists to PointsSystem.
 */
package com.EvmeVan.ui.vocabulary;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.PointsEvent.PointsEvents;
import com.EvmeVan.db.content.VocabularyCategory;
import com.EvmeVan.db.content.VocabularyDeck;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity.LearningState;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VocabularyRecapActivity extends PracticeRecapActivity {

  public static final String KEY_DECK = "deck";
  /**
   * Intent key for the parcelable list of user flashcard records changed in this session; each
   * record counts as one viewed word.
   */
  public static final String KEY_UPDATED_USER_FLASHCARDS = "updated_user_flashcards";

  private VocabularyDeck deck;
  /**
   * Card count for each state. NEW_WORD includes cards that have no user record at all.
   */
  private Map<LearningState, Integer> learningStateMap;
  /**
   * Deck cards whose user record is in any state other than NEW_WORD.
   */
  private int numAnsweredFlashcards;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home/up press is logged as Quit before the superclass handles the navigation.
    if (item.getItemId() == android.R.id.home) {
      new AnalyticsEvent("Recap Flashcard")
        .set("Action", "Quit", false)
        .send();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void showPointsAnimations() {
    List<PointsEvent> events = new ArrayList<>();
    List<String> uuidList = new ArrayList<>();
    int delay = 0;
    // Each helper returns the delay it was given plus 2000 for each animation it queued, so deck
    // and category awards play after the word awards.
    delay = showWordsPointsAnimations(events, uuidList, delay);
    delay = showDeckCategoryPointsAnimations(events, uuidList, delay);
    PointsEvent[] eventsArray = new PointsEvent[events.size()];
    String[] uuidArray = new String[uuidList.size()];
    events.toArray(eventsArray);
    uuidList.toArray(uuidArray);
    // Converting both lists to arrays keeps the pairing by index, where uuid i belongs to event i.
    PointsSystem.getInstance().addPointsEvents(eventsArray, uuidArray);

    Handler handler = new Handler();
    // Once the slot of the last queued animation has passed, this ends the recap animations unless
    // pointsRecapAnimationsEnd is already set. With three animations queued, it runs at 6000 ms.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (! pointsRecapAnimationsEnd) {
          finishPointsAnimations();
        }
      }
    }, delay);
  }

  /**
   * Adds one WORD_VIEWED event for each updated card, plus a WORD_MASTERED event for each card now
   * in MASTERED. For example, 4 updated cards with 1 mastered add 5 events. One viewed animation
   * plays at delay, and a mastered animation plays 2000 ms later only if mastered points are above
   * 0. An empty list adds nothing and returns delay unchanged.
   */
  protected int showWordsPointsAnimations(List<PointsEvent> events, List<String> uuidList, int delay) {
    List<UserVocabularyFlashcardActivity> updatedUserFlashcards = getIntent().getParcelableArrayListExtra(KEY_UPDATED_USER_FLASHCARDS);
    int numViewedWords = updatedUserFlashcards.size();
    // get(0) needs a row for each event type in the PointsEvent table.
    PointsEvent viewedEvent = PointsEvent.table.getBy(PointsEvent.properties.event, PointsEvents.WORD_VIEWED.ordinal()).get(0);
    PointsEvent masteredEvent = PointsEvent.table.getBy(PointsEvent.properties.event, PointsEvents.WORD_MASTERED.ordinal()).get(0);
    if (numViewedWords > 0) {
      int viewWordsPoints = 0;
      int wordMasteredPoints = 0;
      for (int i = 0; i < numViewedWords; i ++) {
        events.add(viewedEvent);
        // Word awards carry a null uuid, so they are not tied to a deck or category.
        uuidList.add(null);
        viewWordsPoints += viewedEvent.points.getValue();

        if (i < updatedUserFlashcards.size() && updatedUserFlashcards.get(i).learning_state.getValue() == LearningState.MASTERED.ordinal()) {
          events.add(masteredEvent);
          uuidList.add(null);
          wordMasteredPoints += masteredEvent.points.getValue();
        }
      }
      showCurrentPointsAnimation(getString(R.string.points_viewed_words), viewWordsPoints, delay);
      delay += 2000;
      if (wordMasteredPoints > 0) {
        showCurrentPointsAnimation(getString(R.string.points_mastered_words), wordMasteredPoints, delay);
        delay += 2000;
      }
    }
    return delay;
  }

  protected int showDeckCategoryPointsAnimations(List<PointsEvent> events, List<String> uuidList, int delay) {
    // Deck and category awards are considered only when the deck has no new words left and every
    // one of its cards has a non-new record.
    if (learningStateMap.get(LearningState.NEW_WORD) == 0 && numAnsweredFlashcards == deck.flashcards.getCount(false)) {
      Set<PointsEvents> sentEvents = new HashSet<>();
      // Awards already given for this deck are found by audit entries under the deck's uuid, and
      // are skipped below.
      List<PointsAudit> pointsAuditList = PointsAudit.table.getBy(PointsAudit.properties.event_uuid, deck.uuid.getValue());
      for (PointsAudit pointsAudit : pointsAuditList) {
        sentEvents.add(Util.getEnumValue(PointsEvents.class, pointsAudit.event.get().event.getValue()));
      }

      if (!sentEvents.contains(PointsEvents.VIEW_ALL_WORDS_IN_DECK)) {
        PointsEvent viewAllWordsInDeckEvent = PointsEvent.table.getBy(PointsEvent.properties.event, PointsEvents.VIEW_ALL_WORDS_IN_DECK.ordinal()).get(0);
        events.add(viewAllWordsInDeckEvent);
        // Deck awards are paired with the deck uuid, the same key the audit lookup above uses.
        uuidList.add(deck.uuid.getValue());
        showCurrentPointsAnimation(getString(R.string.points_all_words_in_deck), viewAllWordsInDeckEvent.points.getValue(), delay);
        delay += 2000;
      }

        // Deck mastery is checked whenever every card in the deck has been viewed.
        if (numAnsweredFlashcards == learningStateMap.get(LearningState.MASTERED) && !sentEvents.contains(PointsEvents.DECK_MASTERED)) {
          PointsEvent deckMasteredEvent = PointsEvent.table.getBy(PointsEvent.properties.event, PointsEvents.DECK_MASTERED.ordinal()).get(0);
          events.add(deckMasteredEvent);
          uuidList.add(deck.uuid.getValue());
          showCurrentPointsAnimation(getString(R.string.points_mastered_deck), deckMasteredEvent.points.getValue(), delay);
          delay += 2000;
        }

        // The category checks run whenever every card in the deck has been viewed, so the
        // category's earlier awards are also found by its uuid.
        VocabularyCategory category = deck.category.get();
        for (PointsAudit pointsAudit : PointsAudit.table.getBy(PointsAudit.properties.event_uuid, category.uuid.getValue())) {
          sentEvents.add(Util.getEnumValue(PointsEvents.class, pointsAudit.event.get().event.getValue()));
        }
        // Collects the ids of every card in the category's other decks; this deck's own cards are
        // covered by learningStateMap.
        List<Object> otherDecksFlashcardIds = new ArrayList<>();
        List<VocabularyDeck> decks = VocabularyDeck.table.getBy(category);
        for (VocabularyDeck currentDeck: decks) {
          if (! currentDeck.getIdValue().equals(deck.getIdValue())) {
            otherDecksFlashcardIds.addAll(currentDeck.flashcards.getIds());
          }
        }

        int numOtherDecksViewedWords = 0, numOtherDecksMasteredWords = 0;
        List<UserVocabularyFlashcardActivity> categoryUserFlashcards = UserVocabularyFlashcardActivity.table.getBy(UserVocabularyFlashcardActivity.properties.flashcard, otherDecksFlashcardIds);
        for (UserVocabularyFlashcardActivity userFlashcard: categoryUserFlashcards) {
          // Only cards that have a user record are counted, so a card with no record counts as
          // neither viewed nor mastered.
          if (userFlashcard.learning_state.getValue() != LearningState.NEW_WORD.ordinal()) {
            numOtherDecksViewedWords ++;
          }
          if (userFlashcard.learning_state.getValue() == LearningState.MASTERED.ordinal()) {
            numOtherDecksMasteredWords ++;
          }
        }
        // A category whose only deck is this one has no other cards, so 0 equals 0 and the
        // category award fires as soon as this deck is complete.
        if (numOtherDecksViewedWords == otherDecksFlashcardIds.size() && !sentEvents.contains(PointsEvents.VIEW_ALL_WORDS_IN_CATEGORY)) {
          PointsEvent viewAllWordsInCategoryEvent = PointsEvent.table.getBy(PointsEvent.properties.event, PointsEvents.VIEW_ALL_WORDS_IN_CATEGORY.ordinal()).get(0);
          events.add(viewAllWordsInCategoryEvent);
          uuidList.add(category.uuid.getValue());
          showCurrentPointsAnimation(getString(R.string.points_all_words_in_category), viewAllWordsInCategoryEvent.points.getValue(), delay);
          delay += 2000;
        }

          // Category mastery needs every other-deck card viewed and mastered, all of this deck's
          // answered cards mastered, and no earlier CATEGORY_MASTERED award.
          if (numOtherDecksViewedWords == otherDecksFlashcardIds.size() && numOtherDecksViewedWords == numOtherDecksMasteredWords
                  && numAnsweredFlashcards == learningStateMap.get(LearningState.MASTERED)
                  && !sentEvents.contains(PointsEvents.CATEGORY_MASTERED)) {
            PointsEvent categoryMasteredEvent = PointsEvent.table.getBy(PointsEvent.properties.event, PointsEvents.CATEGORY_MASTERED.ordinal()).get(0);
            events.add(categoryMasteredEvent);
            uuidList.add(category.uuid.getValue());
            showCurrentPointsAnimation(getString(R.string.points_mastered_category), categoryMasteredEvent.points.getValue(), delay);
            delay += 2000;
          }
    }
    return delay;
  }

  @Override
  protected void initButtons() {
    // Redo is always hidden. The debrief button becomes a redo-session button while some cards are
    // unmastered, and is hidden once every card is mastered.
    redoButton.setVisibility(View.GONE);
    if (learningStateMap.get(LearningState.MASTERED) < deck.flashcards.getCount(false)) {
      debriefButton.setText(getString(R.string.vocabulary_recap_redo_session));
    } else {
      debriefButton.setVisibility(View.GONE);
    }
    // The next button appears only if a next active deck exists. Its label and its analytics
    // action depend on whether that deck is in the same category.
    final VocabularyDeck nextActiveDeck = VocabularyDeck.getFirstActiveDeck(deck, true);
    if (nextActiveDeck != null) {
      nextLessonButton.setVisibility(View.VISIBLE);
      if (deck.category.getId().equals(nextActiveDeck.category.getId())) {
        nextLessonButton.setText(getString(R.string.vocabulary_recap_next_deck));
        nextLessonButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            new AnalyticsEvent("Recap Flashcard")
              .set("Action", "Next Deck", false)
              .send();
            goNextDeck(nextActiveDeck);
          }
        });
      } else {
        nextLessonButton.setText(getString(R.string.vocabulary_recap_next_category));
        nextLessonButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            new AnalyticsEvent("Recap Flashcard")
              .set("Action", "Next Category", false)
              .send();
            goNextDeck(nextActiveDeck);
          }
        });
      }
    }
  }

  private void goNextDeck(VocabularyDeck nextActiveDeck) {
    Intent intent = new Intent(VocabularyRecapActivity.this, VocabularyDeckActivity.class);
    intent.putExtra("vocabulary_deck", nextActiveDeck);
    // Stores the next deck's id as the active vocabulary deck before opening it; this recap is
    // closed so back does not return to it.
    LocalStorage.getInstance().set("active_vocabulary_deck", nextActiveDeck.getIdValue());
    startActivity(intent);
    finish();
  }

  @Override
  public void sendReviewEvent() {
    new AnalyticsEvent("Recap Flashcard")
      .set("Action", "Keep Studying", false)
      .send();
  }

  @Override
  public void goToDebrief() {
    // Reopens the same deck, leaving the stored active deck unchanged.
    Intent intent = new Intent(VocabularyRecapActivity.this, VocabularyDeckActivity.class);
    intent.putExtra("vocabulary_deck", deck);
    startActivity(intent);
    finish();
  }

  @Override
  protected View getTopSectionContent() {
    return summaryTitle;
  }

  @Override
  protected void initRecapHeader() {
    // The mastered header shows only when the mastered count equals the deck's card count.
    if (learningStateMap.get(LearningState.MASTERED) == deck.flashcards.getCount(false)) {
      headerSection.setVisibility(View.VISIBLE);
      pointsHeader.setText(getString(R.string.recap_master));
      pointsHeader.setTextColor(ContextCompat.getColor(this, R.color.mastered));
      recapHeader.setText(getString(R.string.congratulations));
      summaryTitle.setText(getString(R.string.vocabulary_recap_text_mastered, deck.title.getValue()));
    } else {
      summaryTitle.setText(getString(R.string.vocabulary_recap_header, deck.title.getValue()));
    }
  }

  @Override
  protected void initDetails() {
    initVocabularySection();
    // Runs before the shared details, so deck and learningStateMap are set by the time
    // super.initDetails runs.
    super.initDetails();
  }

  protected void initVocabularySection() {
    // Turns the statistics section on and shows the vocabulary section in it without a header or
    // divider. The summary and statistics sections get weights 1 and 4, with the title held at the
    // bottom of the summary.
    toShowStatisticsSection = true;
    vocabularySection.setVisibility(View.VISIBLE);
    statisticsHeader.setVisibility(View.GONE);
    divider.setVisibility(View.GONE);
    ((LinearLayout.LayoutParams) summarySection.getLayoutParams()).weight = 1;
    ((LinearLayout.LayoutParams) statisticsSection.getLayoutParams()).weight = 4;
    ((FrameLayout.LayoutParams) summaryTitle.getLayoutParams()).gravity = Gravity.BOTTOM;

    deck = getIntent().getParcelableExtra(KEY_DECK);
    // Every state starts at 0 so that setProgress finds a key for each one.
    learningStateMap = new HashMap<>();
    for (LearningState state : LearningState.values()) {
      learningStateMap.put(state, 0);
    }
    List<UserVocabularyFlashcardActivity> deckUserFlashcards = UserVocabularyFlashcardActivity.table.getBy(UserVocabularyFlashcardActivity.properties.flashcard, deck.flashcards.getIds());
    // Example: a deck of 10 cards with records of 3 MASTERED, 2 in one other state and 1 NEW_WORD
    // gives 5 answered cards, and NEW_WORD then becomes 10 - 5 = 5.
    for (UserVocabularyFlashcardActivity userFlashcard : deckUserFlashcards) {
      LearningState state = Util.getEnumValue(LearningState.class, userFlashcard.learning_state.getValue());
      if (state != LearningState.NEW_WORD) {
        learningStateMap.put(state, learningStateMap.get(state) + 1);
        numAnsweredFlashcards ++;
      }
    }
    // Flashcards without a user record are still new words
    int newWordCount = deck.flashcards.getCount(false) - numAnsweredFlashcards;
    learningStateMap.put(LearningState.NEW_WORD, newWordCount);

    vocabularyProgress = (VocabularyProgressView) findViewById(R.id.vocabulary_progress);
    // The bars animate in on this screen.
    vocabularyProgress.setProgress(learningStateMap, true);
  }

}

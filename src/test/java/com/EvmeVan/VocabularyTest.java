/*
 * Drives the vocabulary screens: the lists opening a deck, the welcome card, and cards answered
 * until the recap. The tests then check the learning states and points audits the backend
 * receives, the colour marks in a deck's word list, and the layout of the expanded deck card. A
 * last test fires the word-of-the-day alarm and follows its notification to the word. Views on the
 * lists screen are found by child indexes, so openDeck and the layout test depend on the first
 * category sitting at child 0 of child 0, with its header at index 0 and its deck pager at index
 * 1. sentStates and sentAudits turn backend rows back into words and counts by resolving ids
 * through the local flashcard and points-event tables, so those tables must hold the downloaded
 * content.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.PointsEvent.PointsEvents;
import com.EvmeVan.db.content.VocabularyDeck;
import com.EvmeVan.db.content.VocabularyFlashcard;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity.LearningState;
import com.EvmeVan.notifications.PreNotificationActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.vocabulary.VocabularyDeckActivity;
import com.EvmeVan.ui.vocabulary.VocabularyFlashcardListActivity;
import com.EvmeVan.ui.vocabulary.VocabularyListsActivity;
import com.EvmeVan.ui.vocabulary.VocabularyRecapActivity;
import com.EvmeVan.ui.vocabulary.VocabularyWelcomeCardActivity;
import com.EvmeVan.ui.vocabulary.VocabularyWodActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

/** Vocabulary lists, a deck studied to its recap, the word of the day and the welcome card. */
public class VocabularyTest extends AppTestBase {

    /** Opens the first deck of the first category, as a tap on its header and then on its card does. */
    private static VocabularyDeckActivity openDeck(VocabularyListsActivity lists) {
        // The first child of vocabulary_list wraps the first category. Inside it, child 0 is the
        // header whose click opens the category, and child 1 is the deck pager.
        ViewGroup category = (ViewGroup) ((ViewGroup) ((ViewGroup) lists.findViewById(R.id.vocabulary_list)).getChildAt(0)).getChildAt(0);
        click(category.getChildAt(0));
        ViewPager decks = (ViewPager) category.getChildAt(1);
        // The pager fills and shows its cards only after the header click, so the test waits for a
        // shown first card before tapping it.
        idleUntil(() -> decks.getChildCount() > 0 && decks.getChildAt(0).isShown());
        click(decks.getChildAt(0));
        return next(VocabularyDeckActivity.class);
    }

    private static String word(VocabularyDeckActivity deck) {
        return ((TextView) deck.findViewById(R.id.word)).getText().toString();
    }

    /** Turns each card up and says whether its word was known. */
    private static void answer(VocabularyDeckActivity deck, boolean... knew) {
        // Each flag makes one flip and one answer, so the number of flags is the number of cards
        // answered, in the order the deck shows them.
        for (boolean known : knew) {
            click(deck.findViewById(R.id.vocabulary_flashcard));
            click(deck.findViewById(known ? R.id.know_button : R.id.dont_know_button));
        }
    }

    /** The learning state the backend holds for each word, by word. */
    private Map<String, Integer> sentStates() {
        Map<String, Integer> states = new HashMap<>();
        // Each row's flashcard id is looked up in the local table so the map is keyed by word. If
        // a word has two rows, the last one read wins.
        for (JsonObject row : backend.rows("uservocabularyflashcardactivity"))
            states.put(VocabularyFlashcard.table.getById(row.get("flashcard").getAsString()).word.getValue(), row.get("learning_state").getAsInt());
        return states;
    }

    /** How many points audits of this event the backend holds. */
    private long sentAudits(PointsEvents event) {
        // Finds the local PointsEvent whose event field equals this enum's ordinal and takes its
        // id as the URI to match against each audit's event. An event missing locally throws at
        // get(0).
        String uri = PointsEvent.table.getBy(PointsEvent.properties.event, event.ordinal()).get(0).getIdValue();
        return backend.rows("pointsaudit").stream().filter(audit -> audit.get("event").getAsString().equals(uri)).count();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deckFromTheListsIsStudiedToItsRecapAndTheProgressIsSent() throws Exception {
        DashboardActivity dashboard = dashboard("vocabulary@mail.example");
        click(dashboard.findViewById(R.id.vocabulary_button));
        VocabularyListsActivity lists = next(VocabularyListsActivity.class);

        // The first deck opens on the welcome card; leaving it before any answer stores nothing and shows no recap.
        VocabularyDeckActivity deck = openDeck(lists);
        // A deck opened for the first time shows the welcome card, and start_learning leads to the
        // first word.
        assertTrue(deck.findViewById(R.id.welcome_card).isShown());
        click(deck.findViewById(R.id.start_learning_button));
        assertEquals("benevolent", word(deck));
        // Going back before any answer only finishes the deck and starts no recap.
        deck.onBackPressed();
        assertTrue(deck.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The lists' menu shows the welcome card again; then the deck opens on its first word.
        shadowOf(lists).clickMenuItem(R.id.welcome_card);
        // The menu opens the welcome card as a screen of its own, and the deck opened afterwards
        // no longer shows it.
        assertTrue(next(VocabularyWelcomeCardActivity.class).findViewById(R.id.welcome_card).isShown());
        deck = openDeck(lists);
        assertFalse(deck.findViewById(R.id.welcome_card).isShown());
        // Answers the deck's four words as known, unknown, known, unknown.
        answer(deck, true, false, true, false);

        VocabularyRecapActivity recap = next(VocabularyRecapActivity.class);
        // The recap header names the deck's category.
        assertEquals(app.getString(R.string.vocabulary_recap_header, "Character words"),
                ((TextView) recap.findViewById(R.id.summary_title)).getText().toString());
        assertEquals(app.getString(R.string.vocabulary_recap_redo_session), ((TextView) recap.findViewById(R.id.debrief)).getText().toString());
        assertRecapSeen(recap, R.id.summary_title, R.id.vocabulary_progress, R.id.debrief);
        // The states and the audit arrive after the recap shows, so the test waits for all four
        // words and one VIEW_ALL_WORDS_IN_DECK audit.
        idleUntil(() -> sentStates().size() == 4 && sentAudits(PointsEvents.VIEW_ALL_WORDS_IN_DECK) == 1);
        Map<String, Integer> expected = new HashMap<>();
        // Known words, here benevolent and diligent, arrive as MASTERED. Unknown words, candid and
        // frugal, arrive as DONT_KNOW.
        expected.put("benevolent", LearningState.MASTERED.ordinal());
        expected.put("candid", LearningState.DONT_KNOW.ordinal());
        expected.put("diligent", LearningState.MASTERED.ordinal());
        expected.put("frugal", LearningState.DONT_KNOW.ordinal());
        assertEquals(expected, sentStates());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void answersMoveWordsThroughTheLearningStatesAndOnlyAMasteredDeckEarnsMastery() throws Exception {
        signedUp("states@mail.example");
        VocabularyDeck deck = VocabularyDeck.table.getAll().get(0);
        // Earlier sessions left the first word unknown, the second in review and the third mastered.
        LearningState[] earlier = {LearningState.DONT_KNOW, LearningState.REVIEWING, LearningState.MASTERED};
        for (int i = 0; i < earlier.length; i++) {
            // Adds one local progress row for each of the deck's first three flashcards, storing
            // the state as the enum ordinal. The deck opened below starts from these rows.
            UserVocabularyFlashcardActivity progress = new UserVocabularyFlashcardActivity();
            progress.flashcard.setElement(deck.flashcards.getAll().get(i));
            progress.learning_state.set(earlier[i].ordinal());
            UserVocabularyFlashcardActivity.table.add(progress);
        }
        // The deck is passed in the vocabulary_deck extra, so this screen is built without going
        // through the lists.
        VocabularyDeckActivity study = Robolectric.buildActivity(VocabularyDeckActivity.class,
                new Intent(app, VocabularyDeckActivity.class).putExtra("vocabulary_deck", deck)).setup().get();

        // The deck's word list marks each word with the colour of its state.
        shadowOf(study).clickMenuItem(R.id.flashcard_list);
        VocabularyFlashcardListActivity list = next(VocabularyFlashcardListActivity.class);
        RecyclerView rows = list.findViewById(R.id.flashcard_list);
        // Waits for four rows: the three seeded words and a fourth that has no progress row.
        idleUntil(() -> rows.getChildCount() == 4);
        Map<String, Integer> marks = new HashMap<>(), expectedMarks = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            View mark = rows.getChildAt(i).findViewById(R.id.state_indicator);
            assertSeen(mark);
            // Each mark's background is a GradientDrawable, and its default colour is what gets
            // compared.
            marks.put(text(rows.getChildAt(i), R.id.word), ((GradientDrawable) mark.getBackground()).getColor().getDefaultColor());
        }
        LearningState[] listed = {LearningState.DONT_KNOW, LearningState.REVIEWING, LearningState.MASTERED, LearningState.NEW_WORD};
        String[] words = {"benevolent", "candid", "diligent", "frugal"};
        // The expected colours are the three seeded states in deck order, then NEW_WORD for the
        // fourth word, which has no row.
        for (int i = 0; i < words.length; i++) expectedMarks.put(words[i], listed[i].getColor(app));
        assertEquals(expectedMarks, marks);
        list.onBackPressed();

        // New words come first, then by state; the mastered word is not asked. Known, a new word is mastered at once,
        // an unknown one moves to learning, a reviewed one to mastered.
        String[] order = {"frugal", "benevolent", "candid"};
        // Each step checks the word shown, then answers it as known. frugal was new, benevolent
        // was DONT_KNOW, candid was REVIEWING, and diligent, already MASTERED, is never shown, so
        // three answers reach the recap.
        for (String expected : order) {
            assertEquals(expected, word(study));
            answer(study, true);
        }
        VocabularyRecapActivity recap = next(VocabularyRecapActivity.class);
        assertEquals(app.getString(R.string.vocabulary_recap_header, "Character words"),
                ((TextView) recap.findViewById(R.id.summary_title)).getText().toString());
        // The audit awaited here is VIEW_ALL_WORDS_IN_CATEGORY. Four state rows are expected: the
        // three seeded words plus frugal.
        idleUntil(() -> sentStates().size() == 4 && sentAudits(PointsEvents.VIEW_ALL_WORDS_IN_CATEGORY) == 1);
        assertEquals(LearningState.LEARNING.ordinal(), (int) sentStates().get("benevolent"));
        assertEquals(LearningState.MASTERED.ordinal(), (int) sentStates().get("candid"));
        // Two WORD_MASTERED audits, one for frugal and one for candid. diligent was mastered
        // before this session.
        assertEquals(2, sentAudits(PointsEvents.WORD_MASTERED));
        // No deck or category mastery audit is sent, since benevolent is still LEARNING after this
        // session.
        assertEquals(0, sentAudits(PointsEvents.DECK_MASTERED) + sentAudits(PointsEvents.CATEGORY_MASTERED));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void listsOpenedAgainOnTheLastDeckShowItsWholeCardExpanded() throws Exception {
        signedUp("again@mail.example");
        // Built without an extra. The deck opened and closed here is the one that the second lists
        // screen should open on.
        VocabularyListsActivity lists = Robolectric.buildActivity(VocabularyListsActivity.class).setup().get();
        openDeck(lists).finish();
        lists.finish();

        // Opened again, the lists show the last deck's category open; its card, expanded, holds every row down to the total.
        lists = Robolectric.buildActivity(VocabularyListsActivity.class).setup().get();
        // The deck pager is read without clicking the header, because the category is expected to
        // come up already open.
        ViewPager decks = (ViewPager) ((ViewGroup) ((ViewGroup) ((ViewGroup) lists.findViewById(R.id.vocabulary_list)).getChildAt(0)).getChildAt(0)).getChildAt(1);
        idleUntil(() -> decks.getChildCount() > 0 && decks.getChildAt(0).isShown());
        // One-second idles let the pager and then the expand animation settle before positions are
        // measured.
        idleFor(1000);
        View card = decks.getChildAt(0);
        click(card.findViewById(R.id.expand_collapse_button));
        idleFor(1000);
        ViewGroup rows = card.findViewById(R.id.learning_progress);
        // The last child of learning_progress is taken as the total row.
        View total = rows.getChildAt(rows.getChildCount() - 1);
        int[] cardAt = new int[2], totalAt = new int[2];
        card.getLocationInWindow(cardAt);
        total.getLocationInWindow(totalAt);
        // The total row must have a height, and its bottom must not lie below the card's bottom in
        // window coordinates. The message prints both spans when this fails.
        assertTrue("total row " + totalAt[1] + "+" + total.getHeight() + " below card " + cardAt[1] + "+" + card.getHeight(),
                total.getHeight() > 0 && totalAt[1] + total.getHeight() <= cardAt[1] + card.getHeight());
    }

    @Test
    public void wordOfTheDayNotificationOpensItsWord() throws Exception {
        dashboard("wod@mail.example");
        // Fires each scheduled alarm whose saved intent has a notification-type equal to WOD's
        // ordinal by sending its PendingIntent.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("notification-type", -1) == UserNotification.NotificationType.WOD.ordinal())
                alarm.operation.send();
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under WOD's ordinal as its id once the broadcast is handled,
        // which is why the test waits.
        idleUntil(() -> shadowOf(manager).getNotification(UserNotification.NotificationType.WOD.ordinal()) != null);
        Notification shown = shadowOf(manager).getNotification(UserNotification.NotificationType.WOD.ordinal());
        // The notification text is taken as the word. Opening it goes through
        // PreNotificationActivity to the word-of-the-day screen, which must show the same word.
        String word = shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals(app.getString(R.string.wod_notification_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        shown.contentIntent.send();
        next(PreNotificationActivity.class);
        VocabularyWodActivity wod = next(VocabularyWodActivity.class);
        assertEquals(word, word(wod));
    }
}

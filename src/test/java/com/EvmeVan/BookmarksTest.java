/*
 * Robolectric tests that bookmark a practice question, a vocabulary word and a flashcard. They
 * check how the side menu and BookmarksListActivity count and list them, practise them from the
 * list and take bookmarks back. BookmarksListActivity is built through a controller so that a
 * pause and resume can make it reread the bookmarks after another screen changed them. The last
 * test holds the backend's monitor while a bookmark is set and taken back, then checks that the
 * taken-back state still reaches the server.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.VocabularyDeck;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.ui.bookmarks.BookmarkedQuestionsActivity;
import com.EvmeVan.ui.bookmarks.BookmarksListActivity;
import com.EvmeVan.ui.flashcard.FlashcardsActivity;
import com.EvmeVan.ui.flashcard.FlashcardsSetActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.test.TestReviewActivity;
import com.EvmeVan.ui.vocabulary.VocabularyBookmarkedFlashcardActivity;
import com.EvmeVan.ui.vocabulary.VocabularyBookmarksListActivity;
import com.EvmeVan.ui.vocabulary.VocabularyDeckActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** A bookmarked question and word, listed in the bookmarks and practised from there. */
public class BookmarksTest extends AppTestBase {

    /** Opens the first deck, as the vocabulary lists do, bookmarks the word it shows and leaves; returns the word. */
    private String bookmarkAWord() {
        // Only the first deck is used, so each call bookmarks whichever word that deck shows
        // first.
        Intent intent = new Intent(app, VocabularyDeckActivity.class).putExtra("vocabulary_deck", VocabularyDeck.table.getAll().get(0));
        VocabularyDeckActivity deck = Robolectric.buildActivity(VocabularyDeckActivity.class, intent).setup().get();
        shadowOf(deck).clickMenuItem(R.id.bookmark);
        // Leaving the deck starts the recap screen; the word is read from the deck's view after it
        // is left, which still holds the bookmarked word.
        deck.onBackPressed();
        assertEquals("VocabularyRecapActivity", started());
        return text(deck, R.id.word);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void bookmarkedQuestionAndWordArePractisedFromTheBookmarksList() throws Exception {
        DashboardActivity dashboard = dashboard("bookmarks@mail.example");
        // Nothing bookmarked yet: the menu says so and opens no list.
        click(sideMenuItem(dashboard, R.string.bookmarks));
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_bookmark_questions), shadowOf(none).getMessage().toString());
        assertNull(shadowOf(app).peekNextStartedActivity());
        none.dismiss();

        // The bookmark is set on the first question shown, before all three questions are answered
        // correctly and the recap opens.
        PracticeQuestionsActivity practice = practice(Lesson.table.getAll().get(0));
        shadowOf(practice).clickMenuItem(R.id.bookmark);
        answerAll(practice, true, true, true);
        next(PracticeRecapActivity.class);
        String word = bookmarkAWord();

        // Pausing and resuming the dashboard lets the side menu pick up the new count, which is
        // read once the menu has had time to settle.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        idleFor(1500);
        View item = sideMenuItem(dashboard, R.string.bookmarks);
        // The count joins both kinds: one question and one word give 2.
        assertEquals("2", ((TextView) item.findViewById(R.id.sub_title)).getText().toString());
        click(item);
        BookmarksListActivity list = next(BookmarksListActivity.class);
        assertEquals(app.getString(R.string.bookmarks_list_questions, 1), text(list, R.id.bookmarks_questions));
        assertEquals(app.getString(R.string.bookmarks_list_words, 1), text(list, R.id.bookmarks_words));
        // No flashcard was bookmarked, so the flashcards row stays hidden.
        assertFalse(list.findViewById(R.id.bookmarks_flashcards).isShown());

        // The bookmarked question is practised untimed, then reviewed.
        click(list.findViewById(R.id.bookmarks_questions));
        answerAll(next(BookmarkedQuestionsActivity.class), false);
        TestReviewActivity review = next(TestReviewActivity.class);
        // The review holds only the one bookmarked question.
        assertEquals(1, ((ViewPager) review.findViewById(R.id.practice_questions_pager)).getAdapter().getCount());
        idleFor(100);
        assertEquals("1 / 1", actionItem(review, R.id.question_indicator).getText().toString());
        assertSeen(actionItem(review, R.id.question_indicator));
        // The uploaded attempt stores its source type as the enum's ordinal, so the wait compares
        // against BookmarkedQuestion.ordinal().
        idleUntil(() -> backend.rows("attempt").stream().anyMatch(a -> a.get("source_type").getAsInt() == Attempt.SourceType.BookmarkedQuestion.ordinal()));

        // The bookmarked word is listed with its deck and opens on its own card.
        click(list.findViewById(R.id.bookmarks_words));
        VocabularyBookmarksListActivity words = next(VocabularyBookmarksListActivity.class);
        RecyclerView rows = words.findViewById(R.id.flashcard_list);
        // Rows appear asynchronously, so the test waits for the single row before reading its
        // word.
        idleUntil(() -> rows.getChildCount() == 1);
        assertEquals(word, ((TextView) rows.getChildAt(0).findViewById(R.id.word)).getText().toString());
        click(rows.getChildAt(0));
        assertEquals(word, text(next(VocabularyBookmarkedFlashcardActivity.class), R.id.word));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBookmarkTakenBackLeavesTheList() throws Exception {
        signedUp("unbookmark@mail.example");
        // A flashcard bookmarked while studying is listed alone, and opens among the flashcards.
        clickPage(selector(Lesson.table.getAll().get(0)).get(), 0);
        FlashcardsSetActivity set = next(FlashcardsSetActivity.class);
        shadowOf(set).clickMenuItem(R.id.bookmark);
        set.onBackPressed();
        // The list is built only after the bookmark is set. It is kept as a controller so that
        // pause and resume can refresh it after each later change.
        ActivityController<BookmarksListActivity> controller = Robolectric.buildActivity(BookmarksListActivity.class).setup();
        BookmarksListActivity list = controller.get();
        assertEquals(app.getString(R.string.bookmarks_list_flashcards, 1), text(list, R.id.bookmarks_flashcards));
        assertFalse(list.findViewById(R.id.bookmarks_questions).isShown() || list.findViewById(R.id.bookmarks_words).isShown());
        click(list.findViewById(R.id.bookmarks_flashcards));
        FlashcardsActivity cards = next(FlashcardsActivity.class);
        // Opened from the list, the pager holds only the bookmarked card.
        assertEquals(1, ((ViewPager) cards.findViewById(R.id.flashcard_pager)).getAdapter().getCount());
        shadowOf(cards).clickMenuItem(R.id.unbookmark);
        cards.onBackPressed();
        // Refreshing the list after the bookmark is taken back hides the flashcards row.
        controller.pause().resume();
        assertFalse(list.findViewById(R.id.bookmarks_flashcards).isShown());

        // A word's bookmark taken back on its card empties the word list, which then closes.
        String word = bookmarkAWord();
        // The refresh makes the newly bookmarked word's row appear before it is clicked.
        controller.pause().resume();
        click(list.findViewById(R.id.bookmarks_words));
        VocabularyBookmarksListActivity words = next(VocabularyBookmarksListActivity.class);
        RecyclerView rows = words.findViewById(R.id.flashcard_list);
        idleUntil(() -> rows.getChildCount() == 1);
        // The word's row marks its learning state.
        assertSeen(rows.getChildAt(0).findViewById(R.id.state_indicator));
        click(rows.getChildAt(0));
        VocabularyBookmarkedFlashcardActivity card = next(VocabularyBookmarkedFlashcardActivity.class);
        assertEquals(word, text(card, R.id.word));
        shadowOf(card).clickMenuItem(R.id.unbookmark);
        card.onBackPressed();
        // Robolectric does not pass results between activities on its own, so the card's result
        // code and intent are handed to the word list here, as returning to it would.
        shadowOf(words).receiveResult(card.getIntent(), shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        assertTrue(words.isFinishing());
        // After the list is emptied, its RecyclerView still has exactly one item decoration.
        assertEquals(1, rows.getItemDecorationCount());
        controller.pause().resume();
        assertFalse(list.findViewById(R.id.bookmarks_words).isShown());
    }

    @Test
    public void aBookmarkTakenBackWhileItIsBeingSentIsTakenBackOnTheServerToo() throws Exception {
        Lesson lesson = signedUp("resend@mail.example");
        clickPage(selector(lesson).get(), 0);
        FlashcardsSetActivity set = next(FlashcardsSetActivity.class);
        shadowOf(set).clickMenuItem(R.id.bookmark);
        // A one-element array lets the flush callback set the flag from inside the lambda.
        boolean[] sent = {false};
        // The server takes the bookmark's upload only after the card's bookmark is taken back.
        synchronized (backend) {
            set.onBackPressed();
            clickPage(selector(lesson).get(), 0);
            FlashcardsSetActivity again = next(FlashcardsSetActivity.class);
            shadowOf(again).clickMenuItem(R.id.unbookmark);
            again.onBackPressed();
            // The callback runs once the table has flushed its pending bookmark changes, and sets
            // the flag the wait below reads.
            BookmarkedFlashcard.table.flush(() -> sent[0] = true);
        }
        // The wait runs after the monitor is released.
        idleUntil(() -> sent[0]);
        // The next time the flashcards close, the change goes out.
        clickPage(selector(lesson).get(), 0);
        next(FlashcardsSetActivity.class).onBackPressed();
        // The backend's first bookmarkedflashcard row must end up with is_bookmarked false.
        idleUntil(() -> !backend.rows("bookmarkedflashcard").iterator().next().get("is_bookmarked").getAsBoolean());
    }
}

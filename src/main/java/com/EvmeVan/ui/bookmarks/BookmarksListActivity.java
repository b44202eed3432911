package com.EvmeVan.ui.bookmarks;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.UserVocabularyFlashcardActivity;
import com.EvmeVan.ui.flashcard.FlashcardsActivity;
import com.EvmeVan.ui.vocabulary.VocabularyBookmarksListActivity;

import java.util.ArrayList;

/**
 * The side menu's bookmarks screen: one row each for the bookmarked questions (practised in
 * BookmarkedQuestionsActivity), flashcards (studied in FlashcardsActivity) and, where the app
 * has vocabulary, words (VocabularyBookmarksListActivity), with their counts. A row with nothing
 * bookmarked is hidden. The counts are read again on every resume.
 */
public class BookmarksListActivity extends LtgActivity implements View.OnClickListener {

    private TextView questionsRow;
    private TextView flashcardsRow;
    private TextView wordsRow;
    private ArrayList<String> questionIds;
    private ArrayList<String> flashcardIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks_list);
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.bookmarks);
        }

        questionsRow = (TextView) findViewById(R.id.bookmarks_questions);
        flashcardsRow = (TextView) findViewById(R.id.bookmarks_flashcards);
        wordsRow = (TextView) findViewById(R.id.bookmarks_words);
        questionsRow.setOnClickListener(this);
        flashcardsRow.setOnClickListener(this);
        wordsRow.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        questionIds = new ArrayList<>();
        for (BookmarkedQuestion bookmark : BookmarkedQuestion.table.getAll()) {
            questionIds.add(bookmark.question.getId());
        }
        flashcardIds = new ArrayList<>();
        for (BookmarkedFlashcard bookmark : BookmarkedFlashcard.table.getAll()) {
            flashcardIds.add(bookmark.flashcard.getId());
        }
        int wordCount = getResources().getBoolean(R.bool.ltg_property_have_vocabulary)
                ? UserVocabularyFlashcardActivity.table.getBy(UserVocabularyFlashcardActivity.properties.is_bookmarked, true).size()
                : 0;

        showRow(questionsRow, R.string.bookmarks_list_questions, questionIds.size());
        showRow(flashcardsRow, R.string.bookmarks_list_flashcards, flashcardIds.size());
        showRow(wordsRow, R.string.bookmarks_list_words, wordCount);
    }

    private void showRow(TextView row, int titleId, int count) {
        row.setText(getString(titleId, count));
        row.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        String type;
        if (v == questionsRow) {
            intent = new Intent(this, BookmarkedQuestionsActivity.class);
            intent.putStringArrayListExtra("question_ids", questionIds);
            type = "Questions";
        } else if (v == flashcardsRow) {
            intent = new Intent(this, FlashcardsActivity.class);
            intent.putStringArrayListExtra(FlashcardsActivity.EXTRA_FLASHCARD_IDS, flashcardIds);
            type = "Flashcards";
        } else {
            intent = new Intent(this, VocabularyBookmarksListActivity.class);
            type = "Words";
        }
        new AnalyticsEvent("Bookmarks").set("Button Type", type, false).send();
        startActivity(intent);
    }
}

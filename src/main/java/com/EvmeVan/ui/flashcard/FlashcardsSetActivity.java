/*
 * Records a user's progress through one flashcard set. The set arrives as a parcelable intent
 * extra, which loadFlashcards reads. When the screen opens, the set's stored activity record is
 * marked visited; this is the first record found for the set, or a new one. setCurrentFlashcard
 * sets isDone once the last card's position is shown. finishStudy then marks the record completed
 * and opens the recap screen before the base class ends the study.
 */
package com.EvmeVan.ui.flashcard;

import android.content.Intent;
import android.os.Bundle;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.FlashcardSet;
import com.EvmeVan.db.user.UserFlashcardSetActivity;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.Util;

import java.util.List;

public class FlashcardsSetActivity extends FlashcardsActivity
{
   /**
    * Intent extra key under which the caller passes the FlashcardSet; loadFlashcards reads it.
    */
   public static final String FLASHCARD_SET = "extra_flashcard_set";

   private FlashcardSet flashcardSet;

   /**
    * Set to true the first time the last card is shown, and never reset while this activity lives.
    */
   private boolean isDone;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      //mark flashcard set as visited
      List<UserFlashcardSetActivity> list = UserFlashcardSetActivity.table.getBy(flashcardSet);
      // flashcardSet, read just above, must already have been set by loadFlashcards by the time
      // super.onCreate returns. The first stored record for the set is reused, otherwise a new one
      // is made.
      UserFlashcardSetActivity flashcardSetActivity = list.isEmpty() ? new UserFlashcardSetActivity() : list.get(0);
      flashcardSetActivity.flashcardSet.setElement(flashcardSet);
      flashcardSetActivity.isVisited.set(true);

      // Stamps the record with this device's id and the current UTC time, then adds and flushes it
      // to the table before the set's lesson activity is updated.
      flashcardSetActivity.deviceUuid.set(LtgApp.ANDROID_UID);
      flashcardSetActivity.clientCreationDate.set(Util.getUtcDate());
      UserFlashcardSetActivity.table.add(flashcardSetActivity);
      UserFlashcardSetActivity.table.flush();
      getUserProgress().updateLessonActivity(flashcardSet.lesson.get());
   }

   @Override
   protected List<Flashcard> loadFlashcards()
   {
      // Also sets the flashcardSet field that onCreate and finishStudy rely on.
      flashcardSet = getIntent().getParcelableExtra(FLASHCARD_SET);
      return flashcardSet.flashcards.getAll();
   }

   @Override
   protected void finishStudy()
   {
      List<UserFlashcardSetActivity> list = UserFlashcardSetActivity.table.getBy(flashcardSet);
      UserFlashcardSetActivity flashcardSetActivity = !list.isEmpty() ? list.get(0) : new UserFlashcardSetActivity();
      flashcardSetActivity.isVisited.set(true);
      // isCompleted is set when the last card was shown during this run, and an earlier
      // completion is kept otherwise.
      if (isDone)
         flashcardSetActivity.isCompleted.set(true);
      flashcardSetActivity.clientCreationDate.set(Util.getUtcDate());
      flashcardSetActivity.deviceUuid.set(LtgApp.ANDROID_UID);
      UserFlashcardSetActivity.table.add(flashcardSetActivity);
      UserFlashcardSetActivity.table.flush();
      UserProgress.getInstance().updateLessonActivity(flashcardSet.lesson.get());

      // The recap opens only when the last card was reached; the set is passed to it under the key
      // "flashcard_set".
      if (isDone)
      {
         Intent intent = new Intent(this, FlashcardSetRecapActivity.class);
         intent.putExtra("flashcard_set", flashcardSet);
         startActivity(intent);
      }

      // The base behaviour runs only after the record is saved and the recap is started.
      super.finishStudy();
   }

   @Override
   protected void setCurrentFlashcard(int position)
   {
      // Needs the action bar menu to exist and a non-empty list. For example, with 5 cards,
      // showing position 4 sets isDone, and any later position leaves it set.
      if (actionBarMenu != null && flashcards.size() > 0 && !isDone && position == flashcards.size() - 1)
      {
         isDone = true;
         if (getActionBar() != null)
            getActionBar().setTitle(getString(R.string.done));
      }
      super.setCurrentFlashcard(position);
   }
}

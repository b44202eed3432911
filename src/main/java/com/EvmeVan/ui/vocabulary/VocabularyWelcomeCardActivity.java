package com.EvmeVan.ui.vocabulary;

import android.view.Menu;
import android.view.MenuItem;

import com.EvmeVan.db.user.UserVocabularyFlashcardActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A special case of VocabularyDeckActivity, intended to act as a welcome card for the vocabulary section.  
 * The user can't really learn words here - only peek at a recommendation
 */
public class VocabularyWelcomeCardActivity extends VocabularyDeckActivity
{
	
	@Override
	/**
	 * There's nothing to do here, we're only peeking a wod here
	 */
	protected void initUserFlashcards() 
	{}

	/**
	 * Just display a wod for peeking - abort when back is clicked
	 */
	@Override
	protected List<UserVocabularyFlashcardActivity> selectNewFlashcards(
			UserVocabularyFlashcardActivity lastUserFlashcard) {
		// An empty list, not null, so this deck never offers any new cards to learn.
		return new ArrayList<UserVocabularyFlashcardActivity>();
	}

	/**
	 * Do nothing
	 */
	@Override
	protected void initActionBar() {
	}
	
	@Override
	protected void initVocabularyProgressSection() {
		// We don't have user words here so we can't show her her vocabulary progress
	}
	
	@Override
	protected void showStartLearningButton() {		
	}
	
	@Override
	protected void hideStartLearningButton() {		
	}
	
	/**
	 * No words to master
	 */
	@Override
	protected boolean isAllMastered() {
		// Always false, since an empty deck here does not mean the user mastered anything.
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Closes the screen directly instead of running the deck's own back handling, so backing
		// out never reaches the learning flow.
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu stays empty.
		return true;
	}
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	        // The action bar home button closes the screen, the same as back.
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	    }
	
	
}

/*
 * Hosts the loan questionnaire as a pager the user cannot swipe. Pages move only through the next
 * button, the back action, or an automatic advance after a page is answered.
 * OnQuestionHandlerNeeded creates handlers for the citizenship, amount and loan-type questions,
 * and each one reports answers back through onAnswerEvent. That method saves a finished page's
 * answers, sends analytics, and then either shows the next button or moves on. A citizenship
 * answer also adds or removes the loan-type question. Leaving the details page waits on a delayed
 * callback before the result page is refreshed and shown.
 */
package com.EvmeVan.ui.loan;

import android.app.ActionBar;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.databinding.ActivityLoanMatcherBinding;
import com.EvmeVan.db.content.AppGeneralData;
import com.pelvonia.questionnaireview.pages.PageLayout;
import com.pelvonia.questionnaireview.pages.PageState;
import com.pelvonia.questionnaireview.pages.QuestionHandler;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.pages.Questionnaire;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LoanMatcherActivity extends LtgActivity implements Questionnaire.StateChanges, ViewPager.OnPageChangeListener
{
	private ActivityLoanMatcherBinding	binding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = DataBindingUtil.setContentView(this, R.layout.activity_loan_matcher);
		getActionBar().setTitle(getResources().getString(R.string.quit));
		binding.loanQuestions.inflate(this);
		binding.loanQuestions.addOnPageChangeListener(this);
		binding.loanQuestions.setScrollDuration(600);
		// With swiping off, page changes come only from setCurrentItem calls in forward, back and
		// onCreate.
		binding.loanQuestions.setPagingEnabled(false);
		binding.nextButton.setOnClickListener(onClickListener);
		// Must follow inflate, because it reads the handler of the citizenship page.
		handleUS();

		// Resumes on the last answered page. Page 0 gets a direct onPageSelected call, because
		// selecting the item already current does not raise that callback, and the callback is
		// what sets the title and the button.
		int currentItem = binding.loanQuestions.getLastAnsweredPage();
		if (currentItem == 0)
			onPageSelected(0);
		else
			binding.loanQuestions.setCurrentItem(currentItem);
	}

	/**
	 * Advances one page with animation. From the details page the move waits until the delayed
	 * callback reports no event, and the result page's state is refreshed first so it draws from
	 * the answers just saved.
	 */
	private void forward(final int index) {
		PageLayout pageLayout = (PageLayout) binding.loanQuestions.getPages().get(index);
		PageState pageState = pageLayout.getPageState();
		if (pageState.getPageId() == R.id.loanDetailsPage)
		{
			startAppBoyDelay(new OnAppBoyEvent() {
				@Override
				public void eventNotReceived() {
					binding.loanQuestions.getPage(R.id.loan_result_page).OnPageStateChanged();
					binding.loanQuestions.setCurrentItem(index + 1, true);
				}
			});
		}
		else
			binding.loanQuestions.setCurrentItem(index + 1, true);
	}

	/**
	 * No lower-bound check here; onBackPressed only calls it when the index is above 0.
	 */
	private void back(int index) {
		binding.loanQuestions.setCurrentItem(index - 1, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			result = true;
		}
		else
			result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowCustomEnabled(false);
		}
		return true;
	}

	/**
	 * On the last page the button submits; on any other page it advances like an answered page.
	 */
	View.OnClickListener	onClickListener	= v -> {
												int currentItem = binding.loanQuestions.getCurrentItem();
												if (currentItem == binding.loanQuestions.getPages().size() - 1)
													submit();
												else
													forward(currentItem);
											};

	public void submit()
	{

	}

	@Override
	public void onBackPressed() {
		int currentItem = binding.loanQuestions.getCurrentItem();
		// Steps back one page until the first page, where it closes the activity instead.
		if (currentItem > 0)
			back(currentItem);
		else
			finish();
	}

	/**
	 * Restores the loan-type question for a US answer and removes it otherwise, judged by the
	 * first given answer. With no answer yet, the details page is left as it is.
	 */
	private void handleUS() {
		CitizenshipQuestionHandler questionHandler = (CitizenshipQuestionHandler) binding.loanQuestions.getPage(R.id.citizenshipPage).getPageState().findQuestion(R.id.citizenshipQuestion).getQuestionHandler();
		List<Integer> givenAnswers = questionHandler.givenAnswers;
		if (givenAnswers.size() > 0)
		{
			AppGeneralData appGeneralData = questionHandler.answersList.get(givenAnswers.get(0));
			boolean isUS = appGeneralData.code.getValue().toLowerCase().equals("yes");

			if (!isUS)
				binding.loanQuestions.getPage(R.id.loanDetailsPage).getPageState().removeQuestion(R.id.loanTypeQuestion);
			else
				binding.loanQuestions.getPage(R.id.loanDetailsPage).getPageState().restoreQuestion(R.id.loanTypeQuestion);
		}
	}

	/**
	 * Runs for every answer. The page is taken from the pager's current item, not from the event.
	 */
	public void onAnswerEvent() {
		int currentItem = binding.loanQuestions.getCurrentItem();
		PageState pageState = ((PageLayout) binding.loanQuestions.getPages().get(currentItem)).getPageState();
		if (pageState.getPageId() == R.id.citizenshipPage)
			handleUS();
		else if (pageState.getPageId() == R.id.loanDetailsPage)
		{

		}
		String type = "Partner";
		// Handlers save only once every question on the page is finished; an unfinished page hides
		// the next button instead.
		if (pageState.isFinished())
		{
			for (QuestionState question : pageState.getQuestions())
				question.getQuestionHandler().save();
			new AnalyticsEvent("Loan").set("Submit", type, false).send();
			if (pageState.getPageId() == R.id.loanDetailsPage)
			{
				boolean isUS = LocalStorage.getInstance().getBoolean("loan_is_us");
				if (isUS)
				{
					String loan_type = LocalStorage.getInstance().get("loan_type");
					if (loan_type != null)
					{
						// Each comma-separated part is parsed with Integer.parseInt, so a
						// non-numeric part throws. Parts that map to null or to another loan type
						// send no event, and a value with two matching codes sends two events.
						String[] split = loan_type.split(",");
						for (String s : split)
						{
							LoanTypeQuestionHandler.LoanType loanType = LoanTypeQuestionHandler.LoanType.get(Integer.parseInt(s));
							if (loanType != null)
							{
								switch (loanType)
								{
								case PRIVATE_LOAN:
									new AnalyticsEvent("Loan US Private ApB").send();
									break;

								case REFINANCE_LOAN:
									new AnalyticsEvent("Loan US Refinance ApB").send();
									break;
								}
							}
						}
					}
				}
				else
					new AnalyticsEvent("Loan NonUS Citizen ApB").send();
			}
			// On the last page the button is shown for submission. Earlier pages advance by
			// themselves only while the button is hidden, so a page that was already finished when
			// selected, and so had its button shown by onPageSelected, waits for a tap.
			if (currentItem == binding.loanQuestions.getPages().size() - 1)
				binding.nextButton.setVisibility(View.VISIBLE);
			else if (binding.nextButton.getVisibility() != View.VISIBLE)
			{
				forward(currentItem);
			}
		}
		else
			binding.nextButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected boolean showInAppMessage() {
		return true;
	}

	@Override
	public void OnPageStateChange(@NotNull PageState page)
	{

	};

	@NotNull
	@Override
	public QuestionHandler OnQuestionHandlerNeeded(int questionIdValue)
	{
		// Creates a new handler for each of the three known question ids; any other id gets null.
		if (questionIdValue == R.id.citizenshipQuestion)
		{
			return new CitizenshipQuestionHandler.Builder(this).build();
		}
		else if (questionIdValue == R.id.loanAmount)
		{
			return new LoanAmountQuestionHandler(this);
		}
		else if (questionIdValue == R.id.loanTypeQuestion)
			return new LoanTypeQuestionHandler(this);

		return null;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		PageLayout pageLayout = (PageLayout) binding.loanQuestions.getPages().get(position);
		PageState pageState = pageLayout.getPageState();
		// The up action reads quit on the first page and back elsewhere, matching what
		// onBackPressed does there.
		if (position == 0)
			getActionBar().setTitle(getResources().getString(R.string.quit));
		else
			getActionBar().setTitle(getResources().getString(R.string.back_button));
		// Next shows only if the newly selected page is already finished.
		binding.nextButton.setVisibility(pageState.isFinished() ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

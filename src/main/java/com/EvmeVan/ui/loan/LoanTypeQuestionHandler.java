/*
 * Backs a multi-select loan type question whose answers are positions into the loan type title
 * array. initData loads them from local storage under "loan_type" as a comma-joined string,
 * fillData hands them to a checkbox adapter, and save writes them back in the same form. Each
 * answer event replaces the list with the adapter's, forwards the event to the answer poster and
 * sets one analytics profile attribute per selected type. Only the selection list is written to a
 * Parcel.
 */
package com.EvmeVan.ui.loan;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.pelvonia.questionnaireview.pages.AnswerPoster;
import com.pelvonia.questionnaireview.pages.QuestionHandler;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;
import com.pelvonia.questionnaireview.questions.CheckBoxesQuestionView;
import com.pelvonia.questionnaireview.questions.adapters.SimpleQuestionAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoanTypeQuestionHandler implements QuestionHandler {

	/**
	 * Positions of the checked titles; a stored "0,1" becomes [0, 1]. isFinished counts the
	 * question as answered once this list is non-empty.
	 */
	private List<Integer> givenAnswers = new ArrayList<>();

	private LoanAnswerPoster answerPoster;

	public LoanTypeQuestionHandler(LoanMatcherActivity activity) {
		answerPoster = new LoanAnswerPoster(activity);
	}

	@Override
	public void initData() {
		String types = LocalStorage.getInstance().get("loan_type");
		if (types != null) {
			for (String t : types.split(",")) {
				givenAnswers.add(Integer.parseInt(t));
			}
		}
	}

	@Override
	public void fillData(AbsQuestionView questionView) {
		CheckBoxesQuestionView questionview = (CheckBoxesQuestionView) questionView;

		SimpleQuestionAdapter<CheckBoxesQuestionView> questionAdapter =
				new SimpleQuestionAdapter<>(questionview, LoanType.getTitles(), LoanType.getTitles().size());
		questionAdapter.setGivenAnswers(givenAnswers);
		questionview.setQuestionAdapter(questionAdapter);
	}

	@Override
	public void save() {
		LocalStorage.getInstance().set("loan_type", TextUtils.join(",", givenAnswers));
	}

	@Override
	public boolean isFinished() {
		return givenAnswers.size() > 0;
	}

	@Override
	public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
		// The list is replaced rather than merged, so unchecked types drop out and save writes
		// only the current selection.
		givenAnswers = ((SimpleQuestionAdapter) answerEvent.getQuestionAdapter()).getGivenAnswers();
		answerPoster.onAnswerUpdated(answerEvent);
		// Each position is mapped to a constant by ordinal, so the Nth title in the array stands
		// for the Nth constant.
		for (int selectedId : givenAnswers) {
			switch (LoanType.get(selectedId)) {
				case PRIVATE_LOAN: new AnalyticsEvent("").setProfileAttribute("Private Loan", "yes"); break;
				case REFINANCE_LOAN: new AnalyticsEvent("").setProfileAttribute("Refinance Loan", "yes"); break;
			}
		}
	}

	@Override
	public AnswerPoster getAnswerPoster() {
		return answerPoster;
	}


	public enum LoanType {
		PRIVATE_LOAN,
		REFINANCE_LOAN;

		/**
		 * Read from the app's string array resource when the enum is first used; its order defines
		 * the positions stored as answers.
		 */
		static List<String> titles = Arrays.asList(LtgApp.getInstance().getResources().getStringArray(R.array.loan_q_type_values));

		static List<String> getTitles() {
			return titles;
		}

		static LoanType getByValue(String title) {
			int position = titles.indexOf(title);
			return get(position);
		}

		/**
		 * Positions outside the constant range, such as the -1 that indexOf gives getByValue for
		 * an unknown title, yield null.
		 */
		static LoanType get(int position) {
			return position >= 0 && position < LoanType.values().length ?
					LoanType.values()[position] : null;
		}
	}


	/**
	 * Reads back the list written by writeToParcel; Integer's class loader lets readList rebuild
	 * the boxed positions.
	 */
	protected LoanTypeQuestionHandler(Parcel in) {
		givenAnswers = new ArrayList<>();
		in.readList(givenAnswers, Integer.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(givenAnswers);
	}

	public static final Parcelable.Creator<LoanTypeQuestionHandler> CREATOR = new Parcelable.Creator<LoanTypeQuestionHandler>() {
		@Override
		public LoanTypeQuestionHandler createFromParcel(Parcel in) {
			return new LoanTypeQuestionHandler(in);
		}

		@Override
		public LoanTypeQuestionHandler[] newArray(int size) {
			return new LoanTypeQuestionHandler[size];
		}
	};
}

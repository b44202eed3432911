/*
 * Drives the loan-amount slider question. initData loads the amount from the loan_amount storage
 * key, fillData shows it on a seek bar bounded 1000 to 100000, and setAnswer updates it from each
 * answer event. save writes it back under the same key. isFinished is true once any value is held,
 * whether loaded or picked. Only selectedValue travels through the Parcel, and each constructor
 * rebuilds the money format.
 */
package com.EvmeVan.ui.loan;

import android.os.Parcel;
import android.os.Parcelable;

import com.EvmeVan.app.LocalStorage;
import com.pelvonia.questionnaireview.pages.AnswerPoster;
import com.pelvonia.questionnaireview.pages.QuestionHandler;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;
import com.pelvonia.questionnaireview.questions.SeekBarQuestionView;
import com.pelvonia.questionnaireview.questions.adapters.SeekbarQuestionAdapter;

import java.text.DecimalFormat;

public class LoanAmountQuestionHandler implements QuestionHandler
{
	public static final Parcelable.Creator<LoanAmountQuestionHandler>	CREATOR	= new Parcelable.Creator<LoanAmountQuestionHandler>() {
																					public LoanAmountQuestionHandler createFromParcel(Parcel source) {
																						return new LoanAmountQuestionHandler(source);
																					}

																					public LoanAmountQuestionHandler[] newArray(int size) {
																						return new LoanAmountQuestionHandler[size];
																					}
																				};
	/**
	 * Null means no amount is known. It stays null until initData finds a stored amount or
	 * setAnswer reads the adapter.
	 */
	private Integer																selectedValue;
	private LoanAnswerPoster													answerPoster;
	private DecimalFormat														moneyFormat;

	protected LoanAmountQuestionHandler(Parcel in) {
		// The dollar sign is a literal prefix and grouping is in threes, so 25000 formats as
		// "$25,000".
		moneyFormat = new DecimalFormat("$####,###,###");
		// readValue gives back null when null was written, so an unanswered handler stays
		// unanswered after restore.
		this.selectedValue = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	public LoanAmountQuestionHandler(LoanMatcherActivity activity) {
		moneyFormat = new DecimalFormat("$####,###,###");
		answerPoster = new LoanAnswerPoster(activity);
	}

	@Override
	public void initData() {
		selectedValue = LocalStorage.getInstance().getInteger("loan_amount");
	}

	@Override
	public void fillData(AbsQuestionView questionView) {
		int minValue = 1000;
		int maxValue = 100000;
		SeekBarQuestionView seekBarQuestionView = (SeekBarQuestionView) questionView;
		seekBarQuestionView.setSeekBarValueDelegate(new SeekBarQuestionView.SeekBarValueDelegate() {
			@Override
			public String getValue(int progress) {
				// Each progress value the bar labels is passed through the dollar format.
				return moneyFormat.format(progress);
			}

		});
		seekBarQuestionView.setShowMinMax(true);
		// A missing amount is handed to the adapter as 0 for its starting value.
		SeekbarQuestionAdapter adapter = new SeekbarQuestionAdapter(seekBarQuestionView, minValue, maxValue, selectedValue != null ? selectedValue : 0);
		seekBarQuestionView.setQuestionAdapter(adapter);
	}

	@Override
	public void save() {
		// The stored value can be null if no amount was loaded or picked.
		LocalStorage.getInstance().set("loan_amount", selectedValue);
	}

	@Override
	public boolean isFinished() {
		return selectedValue != null;
	}

	@Override
	public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {
		// Reads the adapter's current value rather than data on the event, then notifies the
		// activity through the poster.
		selectedValue = ((SeekbarQuestionAdapter) answerEvent.getQuestionAdapter()).getCurrentValue();
		answerPoster.onAnswerUpdated(answerEvent);

	}

	@Override
	public AnswerPoster getAnswerPoster() {
		return answerPoster;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// the amount stays unset until the user answers
		dest.writeValue(selectedValue);
	}
}

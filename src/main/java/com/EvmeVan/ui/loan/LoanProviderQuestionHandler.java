/*
 * Chooses the applicable loan providers from the stored citizenship and loan-type answers, filling
 * a list in initData. A non-US answer gives the first enum constant alone. A US answer with a
 * stored loan_type gives the second constant, plus the third unless some code is PRIVATE_LOAN. A
 * US answer without loan_type leaves the list empty. The question needs no input: isFinished is
 * always true, and fillData, save and setAnswer do nothing.
 */
package com.EvmeVan.ui.loan;

import android.os.Parcel;
import android.os.Parcelable;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.pelvonia.questionnaireview.pages.AnswerPoster;
import com.pelvonia.questionnaireview.pages.QuestionHandler;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoanProviderQuestionHandler implements QuestionHandler
{
	public static final Parcelable.Creator<LoanProviderQuestionHandler>	CREATOR	= new Parcelable.Creator<LoanProviderQuestionHandler>() {
																					public LoanProviderQuestionHandler createFromParcel(Parcel source) {
																						return new LoanProviderQuestionHandler(source);
																					}

																					public LoanProviderQuestionHandler[] newArray(int size) {
																						return new LoanProviderQuestionHandler[size];
																					}
																				};

	/**
	 * Each constant looks up its URL string once, when the enum is first used, through the
	 * application instance, which must exist by then.
	 */
	private enum Provider implements Serializable
	{
		PRODIGY(R.string.prodigy_url, R.drawable.prodigy_finance_logo), LEND_KEY(R.string.lendkey_url, R.drawable.lendkey), SOFI(R.string.sofi_url, R.drawable.sofi);
		String	url;
		int		logoResId;

		Provider(int url, int drawable) {
			this.url = LtgApp.getInstance().getString(url);
			this.logoResId = drawable;
		}
	}

	private List<Provider>	provider	= new ArrayList<>();
	private LoanAnswerPoster answerPoster;

	public LoanProviderQuestionHandler() {
	}

	protected LoanProviderQuestionHandler(Parcel in) {
		provider = new ArrayList<>();
		// Enum values are Serializable, so writeList and readList carry them through the Parcel
		// into this new list.
		in.readList(provider, Provider.class.getClassLoader());
	}

	public LoanProviderQuestionHandler(LoanMatcherActivity activity)
	{
		answerPoster = new LoanAnswerPoster(activity);
	}

	@Override
	public void initData()
	{
		// Clearing first makes repeated calls rebuild the list instead of appending duplicates.
		provider.clear();
		if (LocalStorage.getInstance().getBoolean("loan_is_us"))
		{
			String loan_type = LocalStorage.getInstance().get("loan_type");
			if (loan_type != null)
			{
				// Each part must parse as an integer, or parseInt throws. A single PRIVATE_LOAN
				// code anywhere drops the third provider, so codes that map only to refinance give
				// the second and third.
				String[] split = loan_type.split(",");
				boolean withPrivate = false;
				for (String s : split)
				{
					LoanTypeQuestionHandler.LoanType loanType = LoanTypeQuestionHandler.LoanType.get(Integer.parseInt(s));
					if (loanType != null && loanType.equals(LoanTypeQuestionHandler.LoanType.PRIVATE_LOAN))
						withPrivate = true;
				}
				provider.add(Provider.LEND_KEY);
				if (!withPrivate)
					provider.add(Provider.SOFI);
			}
		}
		else
		{
			provider.add(Provider.PRODIGY);
		}
	}

	@Override
	public void fillData(AbsQuestionView questionView) {

	}

	@Override
	public void save() {

	}

	@Override
	public boolean isFinished() {
		// Always finished, so this question never holds its page back.
		return true;
	}

	@Override
	public void setAnswer(AbsQuestionView.AnswerEvent answerEvent) {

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
		dest.writeList(provider);
	}
}

/*
 * Shows the loan result as a questionnaire page whose content is chosen from local storage each
 * time drawViews runs. A non-US answer shows one provider's logo and text, and a US answer with a
 * private-loan code shows another's. A US answer without one switches the flipper to a child
 * offering two tappable logos. Tapping a tagged logo logs analytics and opens that provider's URL
 * in a web-view dialog, which reports certain loaded pages. Closing the dialog finishes the
 * hosting activity.
 */
package com.EvmeVan.ui.loan;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.ui.view.WebViewDialogFragment;
import com.pelvonia.questionnaireview.pages.PageLayout;
import com.pelvonia.questionnaireview.pages.PageState;

import java.io.Serializable;

public class LoanResultPage extends PageLayout
{
	protected ImageView		image;
	protected TextView		title, text;
	protected ImageView		arrow;
	private ViewFlipper		viewFlipper;
	protected ImageView		logo;

	/**
	 * Each constant resolves its URL through the application instance when the enum is first used.
	 */
	private enum Provider implements Serializable
	{
		PRODIGY(R.string.prodigy_url, R.drawable.prodigy_finance_logo), LEND_KEY(R.string.lendkey_url, R.drawable.lendkey), SOFI(R.string.sofi_url, R.drawable.sofi);
		String	url;
		int		logoResId;

		Provider(int urlLink, int drawable) {
			this.url = LtgApp.getInstance().getString(urlLink);
			this.logoResId = drawable;
		}

	}

	public LoanResultPage(Context context, PageState pageState) {
		super(context, pageState);
	}

	public LoanResultPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoanResultPage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void init(AttributeSet attrs)
	{
		if (attrs != null)
		{
			TypedArray a = getContext().obtainStyledAttributes(attrs, com.pelvonia.questionnaireview.R.styleable.Page);
			// Reads the Page styleable by raw index 1 to 4, with defaults -1, 0 and true for
			// missing attributes. With null attrs, pageState must already be set, or setCallback
			// below fails.
			pageState = new PageState(a.getString(1), getId(), a.getInt(2, -1), a.getInt(3, 0), a.getBoolean(4, true));
			a.recycle();
		}
		pageState.setCallback(this);
		// The layout is inflated into this page itself, so the lookups below search its own
		// children.
		inflate(getContext(), R.layout.fragment_loan_matcher_result, this);
		image = (ImageView) findViewById(R.id.image);
		title = (TextView) findViewById(R.id.title);
		text = (TextView) findViewById(R.id.text);
		arrow = (ImageView) findViewById(R.id.arrow);
		logo = (ImageView) findViewById(R.id.logo);
		viewFlipper = (ViewFlipper) findViewById(R.id.loanResultFlipper);
	}

	@Override
	protected void drawViews()
	{
		// Child 1 is the single-logo view shown by default; only the US case without a private
		// loan switches to child 0.
		viewFlipper.setDisplayedChild(1);
		if (LocalStorage.getInstance().getBoolean("loan_is_us"))
		{
			String loan_type = LocalStorage.getInstance().get("loan_type");
			// A US answer with no stored loan_type leaves child 1 showing and sets neither text
			// nor logo.
			if (loan_type != null)
			{
				String[] split = loan_type.split(",");
				boolean withPrivate = false;
				for (String s : split)
				{
					LoanTypeQuestionHandler.LoanType loanType = LoanTypeQuestionHandler.LoanType.get(Integer.parseInt(s));
					if (loanType != null && loanType.equals(LoanTypeQuestionHandler.LoanType.PRIVATE_LOAN))
						withPrivate = true;
				}
				if (withPrivate)
				{
					text.setText(R.string.loan_lendkey_text);
					logo.setImageResource(R.drawable.lendkey);
					// The tag is the key the click listener switches on, so it must match one of
					// its case labels exactly.
					logo.setTag("Lend Key");
				}
				else
				{
					viewFlipper.setDisplayedChild(0);
					// The listener returns early for any view without a tag, so these logos act
					// only when tagged.
					findViewById(R.id.lendLogo).setOnClickListener(onClickListener);
					findViewById(R.id.sofiLogo).setOnClickListener(onClickListener);
				}
			}
		}
		else
		{
			text.setText(R.string.loan_prodigy_text);
			logo.setImageResource(R.drawable.prodigy_finance_logo);
			logo.setTag("Prodigy");
		}
		// Attached on every path, including the two-logo case, where this logo sits in the hidden
		// child.
		logo.setOnClickListener(onClickListener);
	}

	View.OnClickListener	onClickListener	= v -> {
												if (v.getTag() == null)
													return;
												// Logs the partner tag and a submit event before
												// opening the page. The tag must be a String for the
												// switch cast, and a tag outside the three cases
												// leaves url null.
												new AnalyticsEvent("Loan").set("Partner", v.getTag(), false).send();
												new AnalyticsEvent("Loan").set("Submit", "Partner", false).send();
												LtgActivity ltgActivity = (LtgActivity) getContext();
												String url = null;
												switch ((String) v.getTag())
												{
												case "Prodigy":
													url = getResources().getString(R.string.prodigy_url);
													break;

												case "Lend Key":
													url = getResources().getString(R.string.lendkey_url);
													break;

												case "SoFi":
													url = getResources().getString(R.string.sofi_url);
													break;

												}

												WebViewDialogFragment
														.newInstance(null, url, new WebViewDialogFragment.PageLoadListener() {
															@Override
															public void onPageLoaded(String url) {
																if (url.contains("http://www.simpletuition.com/partner_landing"))
																	new AnalyticsEvent("Loan").set("External Simple Tuition", "Search", false).send();
																else if (url.contains("http://www.simpletuition.com/loan_popup"))
																	new AnalyticsEvent("Loan").set("External Simple Tuition", "Apply", false).send();
																else if (url.contains("https://prodigyfinance.com/login"))
																	new AnalyticsEvent("Loan").set("External Prodigy", "Sign In", false).send();
															}

														}, new WebViewDialogFragment.OnDismissListener() {
															@Override
															public void onDismiss() {
																((LtgActivity) getContext()).finish();
															}
														}).show(ltgActivity.getSupportFragmentManager(), "loan");
											};
}

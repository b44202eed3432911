package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.notifications.PreNotificationActivity;
import com.EvmeVan.ui.loan.LoanMatcherActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.pelvonia.questionnaireview.pages.Questionnaire;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The loan matcher, from the side menu and from its deep link, to the partner its answers lead to. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoanMatcherTest extends AppTestBase {

    private LoanMatcherActivity loan;

    private Questionnaire pages() {
        return loan.findViewById(R.id.loanQuestions);
    }

    /** Taps a choice (a button or a check box) of a question by its text, where the user sees it. */
    private void choose(int question, String choice) {
        View button = all(loan.findViewById(question), v -> (v instanceof Button) && choice.equals(((TextView) v).getText().toString())).get(0);
        assertSeen(button);
        click(button);
        SchoolMatcherTest.frames(pages(), 1500);
    }

    /** Waits for the result page (the app first waits two seconds for an in-app message that does not come). */
    private View result() {
        SchoolMatcherTest.frames(pages(), 3000);
        assertEquals(2, pages().getCurrentItem());
        return loan.findViewById(R.id.loan_result_page);
    }

    /** The side menu's Loan matcher, scrolled into view, and what it reads under its title. */
    private static View loanItem(DashboardActivity dashboard, String reads) {
        View item = sideMenuItem(dashboard, R.string.loan_matcher);
        scrollIntoView(item);
        assertEquals(reads, text(item, R.id.sub_title));
        return item;
    }

    @Test
    public void loanMatcherFromTheSideMenuLeadsAUsCitizenWantingAPrivateLoanToLendKeyWhosePageOpensInTheApp() throws Exception {
        DashboardActivity dashboard = dashboard("loan@mail.example");
        // Until the citizenship question is answered, the side menu's Loan matcher reads "Not set".
        View item = loanItem(dashboard, "Not set");
        assertSeen(item.findViewById(R.id.sub_title));
        click(item);
        loan = next(LoanMatcherActivity.class);
        assertEquals("Are you a US citizen?", ((AbsQuestionView) loan.findViewById(R.id.citizenshipQuestion)).title.getText().toString());
        // Answered, then left with Back (to the first page, then out): the menu, rebuilt as the dashboard comes back, no longer says so.
        choose(R.id.citizenshipQuestion, "Yes");
        loan.onBackPressed();
        SchoolMatcherTest.frames(pages(), 1000);
        loan.onBackPressed();
        assertTrue(loan.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        idleFor(1500);
        assertSeen(loanItem(dashboard, "").findViewById(R.id.title));
        click(menuItem(dashboard, R.string.loan_matcher));
        loan = next(LoanMatcherActivity.class);
        // The matcher goes on from the last page answered.
        SchoolMatcherTest.frames(pages(), 1500);
        assertEquals(1, pages().getCurrentItem());
        // An amount alone does not finish the page: the loan type is asked too.
        SchoolMatcherTest.answer((AbsQuestionView) loan.findViewById(R.id.loanAmount));
        SchoolMatcherTest.frames(pages(), 1500);
        assertEquals(1, pages().getCurrentItem());
        assertFalse(loan.findViewById(R.id.next_button).isShown());
        choose(R.id.loanTypeQuestion, "Private loan");
        View result = result();
        assertTrue(LocalStorage.getInstance().getBoolean("loan_is_us"));
        assertEquals("0", LocalStorage.getInstance().get("loan_type"));
        assertEquals("Student loans from community lenders", text(result, R.id.text));

        // The partner's logo opens its page inside the app; closing it ends the loan matcher.
        click(result.findViewById(R.id.logo));
        idleFor(500);
        DialogFragment page = (DialogFragment) loan.getSupportFragmentManager().findFragmentByTag("loan");
        assertEquals(app.getString(R.string.lendkey_url), shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.web_dialog_web_view)).getLastLoadedUrl());
        page.dismiss();
        idleFor(300);
        assertTrue(loan.isFinishing());
    }

    /** A new user's way to the loan matcher through its deep link. */
    private void openFromTheLink(String email) throws Exception {
        signUp(email);
        next();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deeplink) + "app/loan"));
        Robolectric.buildActivity(PreNotificationActivity.class, link).setup();
        Activity opened;
        do opened = next(); while (!(opened instanceof LoanMatcherActivity));
        loan = (LoanMatcherActivity) opened;
    }

    @Test
    public void loanDeepLinkAsksANonCitizenOnlyTheAmountAndLeadsToProdigy() throws Exception {
        openFromTheLink("deeplink@mail.example");
        choose(R.id.citizenshipQuestion, "No");
        assertFalse(loan.findViewById(R.id.loanTypeQuestion).isShown());
        SchoolMatcherTest.answer((AbsQuestionView) loan.findViewById(R.id.loanAmount));
        View result = result();
        assertFalse(LocalStorage.getInstance().getBoolean("loan_is_us"));
        assertEquals("Loans for international students", text(result, R.id.text));
        click(result.findViewById(R.id.logo));
        idleFor(500);
        DialogFragment page = (DialogFragment) loan.getSupportFragmentManager().findFragmentByTag("loan");
        assertEquals(app.getString(R.string.prodigy_url), shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.web_dialog_web_view)).getLastLoadedUrl());
    }

    @Test
    public void aUsCitizenWantingNoPrivateLoanChoosesBetweenTwoNamedPartners() throws Exception {
        openFromTheLink("refinance@mail.example");
        choose(R.id.citizenshipQuestion, "Yes");
        SchoolMatcherTest.answer((AbsQuestionView) loan.findViewById(R.id.loanAmount));
        SchoolMatcherTest.frames(pages(), 1500);
        choose(R.id.loanTypeQuestion, "Refinance loan");
        View result = result();
        // Each partner's logo carries its name.
        for (int logo : new int[]{R.id.lendLogo, R.id.sofiLogo}) assertSeen(result.findViewById(logo));
        assertEquals("LendKey", text(result, R.id.lendLogo));
        assertEquals("SoFi", text(result, R.id.sofiLogo));
        click(result.findViewById(R.id.sofiLogo));
        idleFor(500);
        DialogFragment page = (DialogFragment) loan.getSupportFragmentManager().findFragmentByTag("loan");
        assertEquals(app.getString(R.string.sofi_url), shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.web_dialog_web_view)).getLastLoadedUrl());
    }
}

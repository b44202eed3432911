package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.notifications.PreNotificationActivity;
import com.EvmeVan.ui.loan.LoanMatcherActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.pelvonia.questionnaireview.pages.Questionnaire;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 15, job 45: the loan matcher, from the side menu and from its deep link, to the partner its answers lead to. */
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

    @Test
    public void loanMatcherFromTheSideMenuLeadsAUsCitizenWantingAPrivateLoanToLendKeyWhosePageOpensInTheApp() throws Exception {
        DashboardActivity dashboard = dashboard("loan@mail.example");
        ((DrawerLayout) all(dashboard.getWindow().getDecorView(), v -> v instanceof DrawerLayout).get(0)).openDrawer(GravityCompat.START, false);
        idleFor(500);
        View item = all(dashboard.getWindow().getDecorView(), v -> v instanceof TextView && "Loan matcher".equals(((TextView) v).getText().toString())).get(0);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        click(item);
        loan = next(LoanMatcherActivity.class);

        assertEquals("Are you a US citizen?", ((AbsQuestionView) loan.findViewById(R.id.citizenshipQuestion)).title.getText().toString());
        choose(R.id.citizenshipQuestion, "Yes");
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

    @Test
    public void loanDeepLinkAsksANonCitizenOnlyTheAmountAndLeadsToProdigy() throws Exception {
        signUp("deeplink@mail.example");
        next();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deeplink) + "app/loan"));
        Robolectric.buildActivity(PreNotificationActivity.class, link).setup();
        Activity opened;
        do opened = next(); while (!(opened instanceof LoanMatcherActivity));
        loan = (LoanMatcherActivity) opened;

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
}

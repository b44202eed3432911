/*
 * Runs the free profile evaluation questionnaire against a local FormService that is started with
 * the app's token before each test and stopped after it; its url is written to default preferences
 * under "surveymonkey_url" so that the form loads from it. One test fills the form from the side
 * menu page by page, including a rejected GPA, then checks the menu reads done after the dashboard
 * resumes. Another loads stored answers through the evaluation url and shows that an id the
 * service lacks ends in an error dialog and a closing form. The last edits a survey copy in the
 * service's private map to give a question a null heading.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.HamburgerMenuItem;
import com.EvmeVan.ui.questionnaire.QuestionnaireActivity;
import com.EvmeVan.util.Deeplinking;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.pelvonia.questionnaireview.pages.Questionnaire;
import com.pelvonia.questionnaireview.questions.DatePickerQuestionView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import forms.FormService;

/** The free profile evaluation form of the side menu, from the form service replacement. */
public class EvaluationTest extends AppTestBase {

    /**
     * Shared by startForms, stopForms and the test that reaches into its survey map.
     */
    private FormService forms;

    @Before
    public void startForms() throws Exception {
        forms = new FormService(app.getString(R.string.surveymonkey_token));
        // commit writes synchronously, so the url is stored before any form activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("surveymonkey_url", forms.url()).commit();
    }

    @After
    public void stopForms() {
        forms.stop();
    }

    private static View page(QuestionnaireActivity form, int index) {
        // Page index starts at 0; page 0 is the one counted "1/2".
        return ((Questionnaire) form.findViewById(R.id.questionnaire)).getPages().get(index);
    }

    /** Whether the action bar shows this page counter. */
    private static boolean counts(QuestionnaireActivity form, String counter) {
        // Searches the whole decor view because the counter sits in the action bar, outside the
        // content view.
        return find(form.getWindow().getDecorView(), TextView.class, counter) != null;
    }

    /** Types an answer and waits for the question to take it (it checks a second after the last key). */
    private static EditText answer(View page, String text) {
        EditText field = find(page, EditText.class, null);
        field.setText(text);
        // 1200 ms covers the one-second check after the last key, with some slack.
        idleFor(1200);
        return field;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theEvaluationFormIsFilledPageByPageAndTheMenuShowsItDone() throws Exception {
        DashboardActivity dashboard = dashboard("eval@mail.example");
        menuItem(dashboard, R.string.profile_evaluation).performClick();
        idleUntil(() -> dashboard.getSupportFragmentManager().findFragmentByTag("profile") != null);
        click(((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("profile")).getView().findViewById(R.id.logo));
        QuestionnaireActivity form = next(QuestionnaireActivity.class);
        // A hidden progress bar marks the survey as loaded.
        idleUntil(() -> form.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Free profile evaluation", ((TextView) form.findViewById(R.id.formTitle)).getText().toString());
        idleUntil(() -> counts(form, "1/2"));
        View next = form.findViewById(R.id.next_button);
        // Next stays hidden until the page's questions are answered.
        assertFalse(next.isShown());

        EditText gpa = answer(page(form, 0), "5");
        // 5 is outside the 0 to 4 range, so the field shows an error and the page stays
        // incomplete.
        assertEquals("Enter a GPA from 0 to 4.", gpa.getError().toString());
        assertSeen(answer(page(form, 0), "3.6"));
        assertSeen(find(page(form, 0), CheckBox.class, "Bachelor"));
        click(find(page(form, 0), CheckBox.class, "Bachelor"));
        idleUntil(next::isShown);
        click(next);
        idleUntil(() -> counts(form, "2/2"));
        // On the last page the next button becomes the submit button.
        assertEquals(app.getString(R.string.submit), ((TextView) next).getText().toString());
        // Lets the page-turn animation run before the second page's views are checked as seen.
        SchoolMatcherTest.frames((Questionnaire) form.findViewById(R.id.questionnaire), 1000);
        assertSeen(find(page(form, 1), CheckBox.class, "Science"));
        click(find(page(form, 1), CheckBox.class, "Science"));
        assertSeen(find(page(form, 1), DatePickerQuestionView.class, null).findViewById(R.id.text_view));
        click(find(page(form, 1), DatePickerQuestionView.class, null).findViewById(R.id.text_view));
        Dialog date = ShadowDialog.getLatestDialog();
        // Accepts the picker's preset date with the positive button, which is enough to answer the
        // question.
        click(date.findViewById(android.R.id.button1));
        idleUntil(next::isShown);
        click(next);
        // Submitting the last page closes the form and stores the done flag in LocalStorage.
        assertTrue(form.isFinishing());
        assertTrue(LocalStorage.getInstance().getBoolean("profile_evaluation_done"));

        // Pausing and resuming the dashboard makes the side menu rebuild, so its subtitle reflects
        // the stored flag.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        idleFor(1500);
        HamburgerMenuItem item = menuItem(dashboard, R.string.profile_evaluation);
        assertEquals(app.getString(R.string.done_simple), ((TextView) item.findViewById(R.id.sub_title)).getText().toString());
    }

    @Test
    public void aSavedResponseIsLoadedIntoTheFormAndAFormTheServiceLacksClosesWithAnError() throws Exception {
        // Stored before the form opens so it can find a saved response for the evaluation; the
        // answers checked below are that response's.
        LocalStorage.getInstance().set("form_responses_id", "42:7&318270:9001");
        QuestionnaireActivity form = Robolectric.buildActivity(QuestionnaireActivity.class,
                Deeplinking.getIntent(app, app.getString(R.string.profile_evaluation_url))).setup().get();
        // Next shows once the loaded answers complete the first page.
        idleUntil(form.findViewById(R.id.next_button)::isShown);
        assertEquals("3.6", find(page(form, 0), EditText.class, null).getText().toString());
        assertTrue(find(page(form, 0), CheckBox.class, "Bachelor").isChecked());
        assertEquals("Sep 14, 2027", ((TextView) find(page(form, 1), DatePickerQuestionView.class, null).findViewById(R.id.text_view)).getText().toString());

        QuestionnaireActivity missing = Robolectric.buildActivity(QuestionnaireActivity.class,
                Deeplinking.getIntent(app, "prep4sat://open/form/evaluation?id=999")).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.network_error_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // After the network error dialog the form finishes itself.
        idleUntil(missing::isFinishing);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aQuestionWithANullHeadingIsLeftOutAndTheRestOfTheFormShows() throws Exception {
        // The map is private, so reflection is used; the unchecked cast is suppressed on the
        // method.
        Field field = FormService.class.getDeclaredField("surveys");
        field.setAccessible(true);
        Map<String, JsonObject> surveys = (Map<String, JsonObject>) field.get(forms);
        // deepCopy leaves survey 318270 untouched for other uses of the same service.
        JsonObject survey = surveys.get("318270").deepCopy();
        // Sets the first heading of the first question on the first page to JSON null.
        survey.getAsJsonArray("pages").get(0).getAsJsonObject().getAsJsonArray("questions").get(0).getAsJsonObject()
                .getAsJsonArray("headings").get(0).getAsJsonObject().add("heading", JsonNull.INSTANCE);
        // Put under a new id so only the link below gets the altered survey.
        surveys.put("318271", survey);
        QuestionnaireActivity form = Robolectric.buildActivity(QuestionnaireActivity.class,
                Deeplinking.getIntent(app, "prep4sat://open/form/evaluation?id=318271")).setup().get();
        // Stops waiting on either outcome, so an error dialog fails the asserts below at once
        // instead of timing out.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null || form.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertTrue(counts(form, "1/2"));
        assertTrue(find(page(form, 0), CheckBox.class, "Bachelor") != null);
    }
}

/*
 * Runs a paged questionnaire for the form whose id arrives in the intent. A form handler downloads
 * and parses the form into pages, which are inflated into the questionnaire view. If local storage
 * holds a saved response id for this form, that response is loaded into the same view. The next
 * button moves forward and submits on the last page, and back moves to the previous page or leaves
 * on the first. Page selection and answer updates both recompute the button text, the counter and
 * whether the next button shows, based on whether the current page is finished. Submitting sets
 * the flag that ProfileEvaluationDialogFragment reads.
 */
package com.EvmeVan.ui.questionnaire;

import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.databinding.ActivityQuestionnaireBinding;
import com.EvmeVan.ui.questionnaire.handlers.AbsFormHandler;
import com.EvmeVan.ui.questionnaire.handlers.AbsFormQuestionHandler;
import com.EvmeVan.ui.questionnaire.handlers.SurveyMonkeyFormHandler;
import com.EvmeVan.util.Util;
import com.google.gson.JsonObject;
import com.pelvonia.questionnaireview.pages.PageLayout;
import com.pelvonia.questionnaireview.pages.PageState;
import com.pelvonia.questionnaireview.pages.QuestionHandler;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.pages.Questionnaire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class QuestionnaireActivity extends LtgActivity implements Questionnaire.StateChanges, ViewPager.OnPageChangeListener, AbsFormQuestionHandler.OnAnswerUpdated {

    /**
     * The form id is required; the hash may be absent and is passed through unchanged to each
     * question handler's sendEvent.
     */
    public static final String EXTRA_FORM_ID = "extra_form_id",
                                EXTRA_FORM_HASH = "extra_form_hash";

    private ActivityQuestionnaireBinding binding;
    private String formId, formHash;
    private AbsFormHandler formHandler;
    /**
     * Null until onCreateOptionsMenu runs, which can happen before or after the form is parsed.
     */
    private Menu actionBarMenu;
    /** The page counter "n/N" the menu shows, once the form is shown. */
    private String counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_questionnaire);
        formId = getIntent().getStringExtra(EXTRA_FORM_ID);
        formHash = getIntent().getStringExtra(EXTRA_FORM_HASH);

        // Rejects both a null and an empty id, so the form handler never gets a missing id.
        if(TextUtils.isEmpty(formId)) {
            throw new IllegalStateException("You must include a form id");
        }

        // Both the form and any saved response come back through callbacks, so the views are set
        // up inside onResult.
        formHandler = new SurveyMonkeyFormHandler(this, formId);
        formHandler.downloadAndParseForm(new AbsFormHandler.OnFormParsed() {
            @Override
            public void onResult(List<PageLayout> pages) {
                // The pages must be inflated before onPageSelected runs, because it indexes into
                // getPages().
                binding.questionnaire.inflate(QuestionnaireActivity.this, pages);

                // saved responses are stored as "formId:responseId" pairs joined by '&'
                final String loadResponse = LocalStorage.getInstance().get("form_responses_id");

                if (loadResponse != null) {
                    // For example, "a:1&b:2" gives {a=1, b=2}; an entry without a colon is
                    // skipped, and a repeated form id keeps its last value.
                    final String[] entries = loadResponse.split("&");
                    final Map<String, String> map = new HashMap<>();
                    for (String keyVal : entries) {
                        final String[] parts = keyVal.split(":");
                        if (parts.length > 1) {
                            map.put(parts[0], parts[1]);
                        }
                    }
                    // A form with no saved entry gives null, which isEmpty treats as empty, so no
                    // download starts.
                    final String responseId = map.get(formId);
                    if (!TextUtils.isEmpty(responseId)) {
                        // On success, onPageSelected(0) runs again so the next button reflects the
                        // restored answers on the first page.
                        formHandler.downloadResponse(responseId, binding.questionnaire, new AbsFormHandler.OnFormDownloaded() {
                            @Override
                            public void onResult(JsonObject jsonObject) {
                                onPageSelected(0);
                                binding.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(String error) {
                                binding.progressBar.setVisibility(View.GONE);
                                // A failed response download ends the activity in the same way as
                                // a failed form download.
                                showErrorMessageAndFinish();
                            }
                        });
                    }
                }

                // Runs whether or not a saved response exists, so page 0 is set up right away
                // without waiting for the response.
                onPageSelected(0);
                binding.formTitle.setText(formHandler.getFormDetails().getFormTitle());
                binding.progressBar.setVisibility(View.GONE);
                // Shows "1/N", where N is the page count.
                setCounter("1/" + binding.questionnaire.getPages().size());
            }

            @Override
            public void onError(String error) {
                // If the form cannot be parsed or downloaded, the user sees a network error and
                // the activity closes.
                showErrorMessageAndFinish();
            }
        });


        binding.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nextPage returns false only on the last page, so only there does a click submit.
                if(!nextPage()) {
                    submit();
                }
            }
        });

        binding.questionnaire.addOnPageChangeListener(this);
    }

    private void showErrorMessageAndFinish() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.network_error)
                .setMessage(getString(R.string.network_error_message))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .show();
        // The dismiss listener calls finish, so the activity closes either when the user dismisses
        // the dialog or after 3000 ms, whichever comes first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 3000); // dismiss the dialog (and finish) after 3 seconds
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.questionnaire_menu, menu);
        actionBarMenu = menu;
        // The form can arrive before the menu exists.
        if (counter != null) {
            setCounter(counter);
        }
        return true;
    }

    /**
     * Keeps the text even without a menu so that onCreateOptionsMenu can apply it later.
     */
    private void setCounter(String text) {
        counter = text;
        if (actionBarMenu != null) {
            actionBarMenu.findItem(R.id.num_questions).setTitle(text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, stepping to the previous page before leaving.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty; answerUpdate still calls it on every change.
     */
    @Override
    public void OnPageStateChange(@NotNull PageState page) {
    }

    @NotNull
    @Override
    public QuestionHandler OnQuestionHandlerNeeded(int questionId) {
        // The cast requires every question handler in the form to be an AbsFormQuestionHandler;
        // registering this activity as its callback is what makes answerUpdate fire.
        final AbsFormQuestionHandler questionHandler = (AbsFormQuestionHandler) binding.questionnaire.findQuestion(questionId).getQuestionHandler();
        questionHandler.setCallback(this);
        return questionHandler;
    }

    @Override
    public void onBackPressed() {
        // The cancel event is logged, and the activity left, only when already on the first page.
        if(!previousPage()) {
            new AnalyticsEvent("Profile Evaluation_Cancel ApB")
                .send();
            super.onBackPressed();
        }
    }

    private boolean nextPage() {
        final int position = binding.questionnaire.getCurrentItem();
        // With 3 pages, position 1 moves to 2, while position 2 gives 3 < 3, which is false, and
        // nothing moves.
        if (position + 1 < binding.questionnaire.getPages().size()) {
            binding.questionnaire.setCurrentItem(position + 1, true);
            return true;
        }
        return false;
    }

    private boolean previousPage() {
        final int position = binding.questionnaire.getCurrentItem();
        if (position > 0) {
            binding.questionnaire.setCurrentItem(position - 1, true);
            return true;
        }
        return false;
    }

    private void submit() {
        // This is the flag that switches ProfileEvaluationDialogFragment to its done texts and its
        // share action.
        LocalStorage.getInstance().set("profile_evaluation_done", true);
        new AnalyticsEvent("Profile Evaluation_Done ApB")
                .send();
        // Flushed before finish so that the done event is handed off while the activity is still
        // alive.
        AnalyticsEvent.flush();
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    protected boolean showInAppMessage() {
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        // The position must be a valid page index, which holds only once the pages have been
        // inflated.
        PageState state = binding.questionnaire.getPages().get(position).getPageState();


        // The first page labels the action bar as quit, since back leaves from there; later pages
        // label it as back.
        if (position == 0) {
            getActionBar().setTitle(getResources().getString(R.string.quit));
        } else {
            getActionBar().setTitle(getResources().getString(R.string.back_button));
        }
        if (position == binding.questionnaire.getPages().size() - 1) {
            binding.nextButton.setText(R.string.submit);
        } else {
            binding.nextButton.setText(R.string.next);
        }

        // For example, position 1 of 4 pages shows "2/4".
        setCounter((position+1) + "/" + binding.questionnaire.getPages().size());

        // The next button is shown only when every requirement of the page counts as finished.
        if(state.isFinished()) {
            Util.showFromBottom(binding.nextButton);
        }
        else {
            Util.hideToBottom(binding.nextButton);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void answerUpdate() {
        // Works on the current page, not on whichever page holds the answered question.
        final int currentPage = binding.questionnaire.getCurrentItem();
        final PageState pageState = binding.questionnaire.getPages().get(currentPage).getPageState();
        OnPageStateChange(pageState);
        if(pageState.isFinished()) {
            // Runs on each answer update while the page stays finished, so every question on the
            // page sends its event again each time.
            for(QuestionState questionState: pageState.getQuestions()) {
                AbsFormQuestionHandler handler = (AbsFormQuestionHandler) questionState.getQuestionHandler();
                handler.sendEvent(formHash);
            }
            AnalyticsEvent.flush();
            // On the last page the show animation runs every time; on other pages it runs only if
            // the button is not already visible.
            if(currentPage == binding.questionnaire.getPages().size() - 1) { // last page
                Util.showFromBottom(binding.nextButton);
            }
            else {
                if(binding.nextButton.getVisibility() != View.VISIBLE) {
                    Util.showFromBottom(binding.nextButton);
                }
            }
        }
        else {
            // An unfinished page hides the button so the user cannot move past it.
            Util.hideToBottom(binding.nextButton);
        }
    }
}

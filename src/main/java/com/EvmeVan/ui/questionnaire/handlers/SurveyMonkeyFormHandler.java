/*
 * Fetches a SurveyMonkey survey's details, keeps its title in formDetails and has the parser turn
 * its pages into page layouts; downloadResponse fetches one response's details and has the parser
 * write its answers into the given questionnaire. Both requests go through download, and each
 * callback turns a request error or a parsing exception into onError with the exception's message,
 * otherwise onResult.
 */
package com.EvmeVan.ui.questionnaire.handlers;

import android.content.Context;
import android.preference.PreferenceManager;

import com.EvmeVan.R;
import com.EvmeVan.ui.questionnaire.parsers.SurveyMonkeyParser;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pelvonia.questionnaireview.pages.PageLayout;
import com.pelvonia.questionnaireview.pages.Questionnaire;

import java.util.List;

/**
 * A SurveyMonkey survey: its details (title and pages) and the details of one of its responses,
 * read through the SurveyMonkey API with the app's access token.
 */
public class SurveyMonkeyFormHandler extends AbsFormHandler {

    private final SurveyMonkeyParser parser = new SurveyMonkeyParser();

    public SurveyMonkeyFormHandler(Context context, String formId) {
        super(context, formId);
    }

    @Override
    public void downloadAndParseForm(final OnFormParsed callback) {
        // An empty path makes the address end in formId/details.
        download("", new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                List<PageLayout> pages;
                try {
                    // A request error is rethrown so one catch handles it along with missing or
                    // malformed fields.
                    if (e != null) throw e;
                    // formDetails is set before the pages are parsed, so it stays set even if
                    // parsing then fails.
                    formDetails = new FormDetails(result.get("title").getAsString());
                    pages = parser.parse(context, result.getAsJsonArray("pages"));
                } catch (Exception ex) {
                    // String.valueOf turns a null message into the text "null" rather than passing
                    // null on.
                    callback.onError(String.valueOf(ex.getMessage()));
                    return;
                }
                // Outside the try, so an exception from the caller's own handler is not reported
                // as onError.
                callback.onResult(pages);
            }
        });
    }

    @Override
    public void downloadResponse(String responseId, final Questionnaire questionnaire, final OnFormDownloaded callback) {
        // With responseId 42 the address ends in formId/responses/42/details.
        download("/responses/" + responseId, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                try {
                    if (e != null) throw e;
                    parser.parseAnswers(result.getAsJsonArray("pages"), questionnaire);
                } catch (Exception ex) {
                    callback.onError(String.valueOf(ex.getMessage()));
                    return;
                }
                // By now the answers are already in the questionnaire; the raw response JSON is
                // passed on as well.
                callback.onResult(result);
            }
        });
    }

    /**
     * GET surveys/{formId}[path]/details at the address of the default shared preference surveymonkey_url (by
     * default the service's); the callback runs on the main thread.
     */
    private void download(String path, FutureCallback<JsonObject> callback) {
        Ion.with(context)
                .load(PreferenceManager.getDefaultSharedPreferences(context).getString("surveymonkey_url", context.getString(R.string.surveymonkey_url)) + formId + path + "/details")
                .setHeader("Authorization", "bearer " + context.getString(R.string.surveymonkey_token))
                .asJsonObject()
                .setCallback(callback);
    }
}

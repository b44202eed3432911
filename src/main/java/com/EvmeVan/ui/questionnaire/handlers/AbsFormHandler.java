package com.EvmeVan.ui.questionnaire.handlers;

import android.content.Context;

import com.google.gson.JsonObject;
import com.pelvonia.questionnaireview.pages.PageLayout;
import com.pelvonia.questionnaireview.pages.Questionnaire;

import java.util.List;

/**
 * Fetches a form from a form service and builds its pages; it can also fetch an earlier response
 * of the form and put its answers into the questionnaire.
 */
public abstract class AbsFormHandler {

    public interface OnFormParsed {
        void onResult(List<PageLayout> pages);

        void onError(String error);
    }

    public interface OnFormDownloaded {
        void onResult(JsonObject jsonObject);

        void onError(String error);
    }

    public static class FormDetails {
        private final String formTitle;

        public FormDetails(String formTitle) {
            this.formTitle = formTitle;
        }

        public String getFormTitle() {
            return formTitle;
        }
    }

    protected final Context context;
    protected final String formId;
    /**
     * Set once the form has been downloaded.
     */
    protected FormDetails formDetails;

    protected AbsFormHandler(Context context, String formId) {
        this.context = context;
        this.formId = formId;
    }

    public abstract void downloadAndParseForm(OnFormParsed callback);

    public abstract void downloadResponse(String responseId, Questionnaire questionnaire, OnFormDownloaded callback);

    public FormDetails getFormDetails() {
        return formDetails;
    }
}

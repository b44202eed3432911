/*
 * Contract for turning a Gson JsonArray into page layouts, and for applying an array of stored
 * answers to an existing Questionnaire.
 */
package com.pelvonia.questionnaireview.parsers;

import android.content.Context;

import com.google.gson.JsonArray;
import com.pelvonia.questionnaireview.pages.PageLayout;
import com.pelvonia.questionnaireview.pages.Questionnaire;

import java.util.List;

public interface JsonObjectParser {
     List<PageLayout> parse(Context context, JsonArray jsonElements);
     void parseAnswers(JsonArray jsonElements, Questionnaire questionnaire);
}

/*
 * Turns a JSON array of form field objects into questionnaire pages of question views. parse sends
 * each element through parseQuestion, which builds a QuestionState, picks a view builder by the
 * field's Type and pairs the view with a zero-based page index. Fields that fail to parse or have
 * an unlisted Type are dropped. The survivors are grouped by page index, and each group becomes
 * one PageLayout holding its views in input order.
 */
package com.EvmeVan.ui.questionnaire.parsers

import android.content.Context
import android.util.Log
import android.util.Pair
import android.view.View

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.pelvonia.questionnaireview.pages.PageLayout
import com.pelvonia.questionnaireview.pages.PageState
import com.pelvonia.questionnaireview.pages.QuestionState
import com.pelvonia.questionnaireview.pages.Questionnaire
import com.pelvonia.questionnaireview.parsers.JsonObjectParser
import com.pelvonia.questionnaireview.questions.AbsQuestionView
import com.pelvonia.questionnaireview.questions.CheckBoxesQuestionView
import com.pelvonia.questionnaireview.questions.DatePickerQuestionView
import com.pelvonia.questionnaireview.questions.EditTextQuestion
import com.pelvonia.questionnaireview.questions.ListQuestionView
import com.pelvonia.questionnaireview.questions.PickerQuestionView
import com.pelvonia.questionnaireview.questions.adapters.DateQuestionAdapter
import com.pelvonia.questionnaireview.questions.adapters.ListQuestionAdapter
import com.pelvonia.questionnaireview.questions.adapters.SimpleQuestionAdapter
import com.pelvonia.questionnaireview.questions.adapters.SimpleTextAdapter

class WufooParser: JsonObjectParser {

    override fun parseAnswers(jsonArray: JsonArray?, questionnaire: Questionnaire?) {
        throw UnsupportedOperationException("not implemented")
    }

    override fun parse(context: Context, jsonArray: JsonArray): List<PageLayout> {
        val questions = mutableListOf<Pair<AbsQuestionView, Int>>()

        // asJsonObject is called here, outside parseQuestion's try, so a non-object element throws
        // out of parse instead of being skipped.
        val elements = jsonArray.map { it.asJsonObject }
        for ((i, r) in elements.withIndex()) {
            // The loop index becomes the question's order, so a dropped field leaves a gap in the
            // order values.
            val q = parseQuestion(context, r, i) ?: continue
            questions.add(q)
        }

        val pageList = mutableListOf<PageLayout>()
        // mutableMapOf keeps insertion order, so pages come out in order of each page index's
        // first appearance, not sorted. For example, indices 1, 0, 1 give page 1 (two questions)
        // and then page 0.
        val pages = mutableMapOf<Int, MutableList<Pair<AbsQuestionView, Int>>>()
        for (q in questions)
            pages.getOrPut(q.second) { mutableListOf() }.add(q)

        // convert map of pages into a list
        for ((pageNum, questions) in pages) {
            val state = PageState(null, pageNum, 0, null, true)
            val page = PageLayout(context, state)
            for (q in questions)
                page.addView(q.first as View)
            pageList.add(page)
        }


        return pageList
    }

    /**
     * Builds one question view and its page index. The question id is the hash of the ID string,
     * while questionName keeps the raw ID.
     */
    fun parseQuestion(context: Context, jsonObject: JsonObject, order: Int): Pair<AbsQuestionView, Int>? {
        val view: AbsQuestionView? = try {
            // IsRequired is "1" or "0"; a field without it stays required.
            val qState = QuestionState(
                null,
                jsonObject.get("ID").asString.hashCode(),
                jsonObject.get("Title").asString,
                jsonObject.get("Instructions").asString,
                true,
                order,
                true,
                -1,
                -1.0f,
                jsonObject.get("IsRequired")?.asString != "0"
            )
            qState.questionName = jsonObject.get("ID").asString
            // email fields reuse the text builder. Any other Type gives null, and the field is
            // dropped at the null check below.
            when (jsonObject.get("Type").asString) {
                "text" -> createInputTextQuestion(context, jsonObject, qState)
                "select" -> createDropDownQuestion(context, jsonObject, qState)
                "date" -> createDateQuestion(context, qState)
                "radio" -> createRadioBoxQuestion(context, jsonObject, qState)
                "checkbox" -> createCheckBoxQuestion(context, jsonObject, qState)
                "email" -> createInputTextQuestion(context, jsonObject, qState)
                else -> null
            }
        } catch (ex: JsonParseException) {
            Log.e("Wufoo Parser", "Parsing Error", ex)
            return null
        } catch (ex: NullPointerException) {
            Log.e("Wufoo Parser", "Parsing Error", ex)
            return null
        }

        if (view == null) return null

        // Page is one-based in the JSON, so Page 2 gives index 1.
        return Pair(view, jsonObject.get("Page").asInt - 1)
    }

    /**
     * Collects the Label of each Choices entry, in array order, as the picker's options.
     */
    private fun createDropDownQuestion(context: Context, jsonObject: JsonObject, state: QuestionState): AbsQuestionView {
        val question = PickerQuestionView(context, state)
        val choices: MutableList<String> = mutableListOf()

        jsonObject.getAsJsonArray("Choices").forEach {
            choices.add(it.asJsonObject.get("Label").asString)
        }

        question.apply {
            setQuestionAdapter(ListQuestionAdapter(
                this,
                choices, 1, -1, null
            ))
        }

        return question
    }

    private fun createListQuestion(context: Context, jsonObject: JsonObject, state: QuestionState): AbsQuestionView {
        val question = ListQuestionView(context, state)
        val choices: MutableList<String> = mutableListOf()

        jsonObject.getAsJsonArray("Choices").forEach {
            choices.add(it.asJsonObject.get("Label").asString)
        }

        question.apply {
            questionAdapter = SimpleQuestionAdapter(this,
                choices,
                1)
        }

        return question
    }

    /**
     * Reads labels from Choices and passes 1 as the adapter's third argument.
     */
    private fun createRadioBoxQuestion(context: Context, jsonObject: JsonObject, state: QuestionState): AbsQuestionView {
        val question = CheckBoxesQuestionView(context, state)
        val choices: MutableList<String> = mutableListOf()

        jsonObject.getAsJsonArray("Choices").forEach {
            choices.add(it.asJsonObject.get("Label").asString)
        }

        question.apply {
            questionAdapter = SimpleQuestionAdapter(this,
                    choices,
                    1)
        }

        return question
    }

    /**
     * Reads labels from SubFields instead of Choices and passes the label count as the third
     * argument, so three subfields give 3 where the radio builder passes 1.
     */
    private fun createCheckBoxQuestion(context: Context, jsonObject: JsonObject, state: QuestionState): AbsQuestionView {
        val question = CheckBoxesQuestionView(context, state)
        val choices: MutableList<String> = mutableListOf()

        jsonObject.getAsJsonArray("SubFields").forEach {
            choices.add(it.asJsonObject.get("Label").asString)
        }

        question.apply {
            questionAdapter = SimpleQuestionAdapter(this,
                choices,
                choices.size)
        }

        return question
    }

    /**
     * DefaultVal becomes the hint. If the key is absent, asString throws a NullPointerException,
     * which parseQuestion catches, so the field is dropped.
     */
    private fun createInputTextQuestion(context: Context, jsonObject: JsonObject, state: QuestionState): AbsQuestionView {
        val question = EditTextQuestion(context, state)

        question.apply {
            hintText = jsonObject.get("DefaultVal").asString
            setQuestionAdapter(SimpleTextAdapter(this, null))
        }

        return question
    }

    /**
     * Uses no JSON beyond the shared state, so a date field needs only the common keys.
     */
    private fun createDateQuestion(context: Context, state: QuestionState): AbsQuestionView {
        val question = DatePickerQuestionView(context, state)

        question.apply {
            setQuestionAdapter(DateQuestionAdapter())
        }

        return question
    }
}

/*
 * Builds questionnaire page views from a JSON array of pages, each holding a "questions" array,
 * and later loads saved answers into those views. parse makes one PageLayout per page object and
 * passes each question object to parseQuestion. parseQuestion picks a builder from "family", and
 * from "subtype" for single choice. Each builder creates the view, takes its title from the first
 * heading, attaches an adapter where the view needs one and stores a SurveyMonkeyQuestionHandler
 * in the question state. parseAnswers depends on that setup: it finds pages and questions by id
 * and casts their handler to that type.
 */
package com.EvmeVan.ui.questionnaire.parsers

import android.content.Context
import android.util.Pair

import com.EvmeVan.ui.questionnaire.handlers.SurveyMonkeyQuestionHandler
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
import com.pelvonia.questionnaireview.questions.PickerQuestionView
import com.pelvonia.questionnaireview.questions.TextOnlyQuestionView
import com.pelvonia.questionnaireview.questions.adapters.DateQuestionAdapter
import com.pelvonia.questionnaireview.questions.adapters.ListQuestionAdapter
import com.pelvonia.questionnaireview.questions.adapters.SimpleQuestionAdapter
import com.pelvonia.questionnaireview.questions.adapters.SimpleTextAdapter

import java.util.ArrayList

/**
 * Holds no state, so one instance can parse any number of arrays.
 */
class SurveyMonkeyParser : JsonObjectParser {
    override fun parse(context: Context , jsonArray: JsonArray): List<PageLayout> {

        val pages = ArrayList<PageLayout>()

        // Pages come out in array order, and "position" is only stored in PageState. A page
        // lacking "id", "position" or "questions" throws out of parse, because only question-level
        // errors are caught.
        jsonArray.map {it.asJsonObject}.forEach {
            val pageLayout = PageLayout(context , PageState(null , it.get("id").asInt , it.get("position").asInt , null , true))

            // questions
            it.get("questions").asJsonArray.map { it.asJsonObject }
                    .mapNotNull {
                        // Unknown families and malformed question objects come back as null, so
                        // the page keeps its other questions.
                        parseQuestion(context , it)
                    }
                    .forEach {
                        pageLayout.addView(it)
                    }

            pages += pageLayout
        }
        return pages
    }

    override fun parseAnswers(jsonArray: JsonArray, questionnaire: Questionnaire) {
        jsonArray.map {it.asJsonObject}.forEach {
            // If no page matches, the safe call skips findQuestion and passes null, so every
            // answer on that page is ignored.
            val pageState = questionnaire.findPage(it.get("id").asInt)
            it.get("questions").asJsonArray.map { it.asJsonObject }
                    .forEach {
                        setAnswerToQuestion(it , pageState?.findQuestion(it.get("id").asInt))
                    }
        }
    }

    /**
     * A null questionState does nothing. The cast needs a SurveyMonkeyQuestionHandler, which each
     * builder in this class installs.
     */
    fun setAnswerToQuestion(jsonObject: JsonObject , questionState: QuestionState?) {

        questionState?.apply {
            with(questionHandler as SurveyMonkeyQuestionHandler) {
                // answers are joined with '^', using the answer text or else the choice id
                selectedValue = jsonObject.get("answers").asJsonArray.map { it.asJsonObject }
                        .joinToString("^") {
                            if(it.has("text")) it.get("text").asString
                            else if(it.has("choice_id")) it.get("choice_id").asString
                            else ""
                        }
                // Runs only after selectedValue holds the joined string.
                initData()
            }
        }
    }


    /**
     * Any missing key makes get() return null, and the NullPointerException that follows is
     * caught, as are the exceptions Gson throws for a null or mistyped value, so a malformed
     * question yields null and mapNotNull in parse drops it instead of failing the whole page.
     * Families not listed below also yield null.
     */
    fun parseQuestion(context: Context , jsonObject: JsonObject): AbsQuestionView? {
        return try {
            // A missing "id" makes get() return null, and the NullPointerException drops the
            // question.
            val id = jsonObject.get("id").asInt
            val position = jsonObject.get("position").asInt
            // Any non-null JSON value counts as required, including false. A missing key throws
            // and drops the question.
            val required = !jsonObject.get("required").isJsonNull
            val questionState = QuestionState(null , id , null , null , true , position , true , -1 , -1.0F , required)

            // The numeric id is reused as the name in its string form, so 42 becomes "42".
            questionState.questionName = jsonObject.get("id").asString
            val family = jsonObject.get("family").asString
            val questionView: AbsQuestionView? = when (family) {
                "open_ended" -> {
                    createInputTextQuestion(context , jsonObject , questionState)
                }
                "presentation" -> {
                    createTextOnlyQuestion(context , jsonObject , questionState)
                }
                "multiple_choice" -> {
                    createCheckBoxQuestion(context , jsonObject , questionState , true)
                }
                "single_choice" -> {
                    // Only the subtype "menu" gives a picker, and any other subtype gives a
                    // single-select checkbox list. A missing subtype drops the question.
                    val subType = jsonObject.get("subtype").asString
                    if (subType == "menu") {
                        createDropDownQuestion(context , jsonObject , questionState)
                    } else {
                        createCheckBoxQuestion(context , jsonObject , questionState , false)
                    }
                }
                "datetime" -> {
                    createDateQuestion(context , jsonObject , questionState)
                }
                else -> {
                    null
                }
            }

            questionView
        } catch (e: JsonParseException) {
            null
        } catch (e: NullPointerException) {
            null
        } catch (e: UnsupportedOperationException) {
            null
        } catch (e: IllegalStateException) {
            null
        } catch (e: NumberFormatException) {
            null
        }
    }

    private fun createTextOnlyQuestion(context: Context , jsonObject: JsonObject , questionState: QuestionState): AbsQuestionView {
        val questionView = TextOnlyQuestionView(context , questionState)
        // headings must have at least one entry, and only the first one is read.
        val title = jsonObject.get("headings").asJsonArray.get(0).asJsonObject.get("heading").asString
        questionState.title = title
        SurveyMonkeyQuestionHandler(questionView)
                .apply {
                    // Only this builder presets selectedValue, here to the title, so the question
                    // already shows a value before any answers are loaded.
                    selectedValue = title
                }
                .let {
                    questionView.questionState.questionHandler = it
                }
        return questionView
    }

    private fun createDateQuestion(context: Context , jsonObject: JsonObject , questionState: QuestionState): AbsQuestionView {
        val questionView = DatePickerQuestionView(context , questionState)
        val title = jsonObject.get("headings").asJsonArray.get(0).asJsonObject.get("heading").asString
        // The same heading serves as the picker's dialog title and as the question title.
        questionView.dialogTitle = title
        questionState.title = title
        questionView.setQuestionAdapter(DateQuestionAdapter())

        SurveyMonkeyQuestionHandler(questionView)
                .let {
                    questionView.questionState.questionHandler = it
                }

        return questionView
    }

    private fun createInputTextQuestion(context: Context , jsonObject: JsonObject , questionState: QuestionState): AbsQuestionView {
        val questionView = EditTextQuestion(context , questionState)
        val title = jsonObject.get("headings").asJsonArray.get(0).asJsonObject.get("heading").asString
        questionState.title = title
        val questionAdapter = SimpleTextAdapter(questionView , null)
        questionView.setQuestionAdapter(questionAdapter)
        with(questionView) {

            // The key must be present. A JSON null means no validation, while a missing key makes
            // isJsonNull throw on null, which drops the question.
            with(jsonObject.get("validation")) {
                if (!isJsonNull) {
                    val validation = jsonObject.get("validation").asJsonObject
                    // For example, text_length with min 1 and max 50 builds the regex "^.{1,50}$".
                    // Decimal and integer both store min and max as doubles. An unknown type sets
                    // no rule.
                    when (validation.get("type").asString) {

                        "text_length" -> questionAdapter.regex = "^.{${validation.get("min").asString},${validation.get("max").asString}}$"
                        "email" -> questionAdapter.regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$"
                        "decimal" -> questionAdapter.validNumberRange = Pair(validation.get("min").asDouble, validation.get("max").asDouble)
                        "integer" -> questionAdapter.validNumberRange = Pair(validation.get("min").asDouble, validation.get("max").asDouble)
                        else -> {}
                    }
                    // Read for every non-null validation, including unknown types. If "text" is
                    // missing, the whole question is dropped.
                    questionState.errorMessage = validation.get("text").asString
                }
            }
        }

        SurveyMonkeyQuestionHandler(questionView)
                .let {
                    questionView.questionState.questionHandler = it
                }
        return questionView
    }

    private fun createCheckBoxQuestion(context: Context , jsonObject: JsonObject , questionState: QuestionState , multiSelect: Boolean): AbsQuestionView {
        val questionView = CheckBoxesQuestionView(context , questionState)
        val choices = getAnswerMap(jsonObject)
        questionState.title = jsonObject.get("headings").asJsonArray.get(0).asJsonObject.get("heading").asString

        // A multiple-choice list with 4 choices allows 4 selections, and single choice allows 1.
        val selectable = if (multiSelect) choices.size else 1

        // The choices are keyed by text, so sorting orders them by text. For example, "Yes", "No"
        // and "Maybe" come out as Maybe, No, Yes. The same sorted map goes to the handler, so the
        // adapter's list order matches the handler's text-to-id mapping.
        questionView.questionAdapter = SimpleQuestionAdapter(questionView, choices.toSortedMap().keys.toList() , selectable)

        SurveyMonkeyQuestionHandler(questionView).also {
            it.setAnswerToId(choices.toSortedMap())
        }.let {
            questionView.questionState.questionHandler = it
        }
        return questionView
    }

    private fun createDropDownQuestion(context: Context , jsonObject: JsonObject , questionState: QuestionState): AbsQuestionView {
        val questionView = PickerQuestionView(context , questionState)
        val answerMap = getAnswerMap(jsonObject)
        val title = jsonObject.get("headings").asJsonArray.get(0).asJsonObject.get("heading").asString
        questionState.title = title
        // The list is sorted by text in the same way as the checkbox builder, so the picker order
        // matches the map handed to the handler.
        questionView.setQuestionAdapter(ListQuestionAdapter(questionView, answerMap.toSortedMap().keys.toList() , 1 , -1 , null))

        SurveyMonkeyQuestionHandler(questionView).also {
            it.setAnswerToId(answerMap.toSortedMap())
        }.let {
            questionView.questionState.questionHandler = it
        }
        return questionView
    }

    /**
     * Maps each choice's text to its id, so choices with the same text collapse. For example,
     * [{"text":"Yes","id":1},{"text":"Yes","id":2}] yields {"Yes"=2}, with one option fewer than
     * the choices.
     */
    private fun getAnswerMap(questionObject: JsonObject): MutableMap<String, Int> {
        val answerMap = mutableMapOf<String, Int>()
        // getAsJsonObject returns null when "answers" is missing, and the NullPointerException is
        // caught by parseQuestion, which drops the question.
        questionObject.getAsJsonObject("answers").getAsJsonArray("choices").map { it.asJsonObject }
                .forEach {
                    val text = it.get("text").asString

                    answerMap[text] = it.get("id").asInt
                }
        return answerMap
    }
}

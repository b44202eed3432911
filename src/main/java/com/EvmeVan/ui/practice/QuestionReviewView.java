/*
 * Renders a question in review mode by filling placeholder tokens in HTML templates with the
 * attempt's outcome. It overrides rendering hooks inherited from QuestionView. The instruction is
 * blanked, and open numeric answers show the expected answer plus, when wrong, the user's answer.
 * Choices and select-in-passage spans get status classes, and a review section built from a shared
 * template carries labels and the explanation. getQuestionWithVideo splits that explanation into
 * text and an embedded video frame, and loadTemplates must fill the static template before
 * addReviewSection uses it.
 */
package com.EvmeVan.ui.practice;

import android.text.TextUtils;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.util.Util;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionReviewView extends QuestionView {
    /**
     * Shared by all instances and null until the first loadTemplates call reads the file.
     */
    private static String reviewTemplate = null;

    public QuestionReviewView(Question question, Attempt attempt) {
        super(question, attempt);
    }

    @Override
    protected void loadTemplates() {
        super.loadTemplates();
        // The file is read only once; later instances reuse the cached string.
        if (reviewTemplate == null) {
            reviewTemplate = Util.readFile(LtgApp.getInstance(), "html_templates/review");
        }
    }

    @Override
    protected String addQuestionInstruction(String questionHtml) {
        // Both placeholders are emptied, so no instruction text or class appears when reviewing.
        return questionHtml.replace("<<instructionClass>>", "").replace("<<instructionText>>", "");
    }

    @Override
    protected String addQuestionOpenAnswer(String questionHtml) {
        // Type and answer type are stored as ints and compared with enum ordinals; only numeric
        // entry questions get an open-answer block, all others get the no-open-answer class.
        if (question.type.getValue() == Question.QuestionType.NumericEntry.ordinal()) {
            if (question.answer_type.getValue() == Question.AnswerType.Fraction.ordinal()) {
                String userAnswer = "";
                if (attempt.is_answered.getValue()) {
                    // The user's answer is expected as numerator/denominator; a minus sign on the
                    // numerator is moved in front of the MathML fraction, so "-3/4" becomes "-"
                    // followed by a fraction of 3 over 4.
                    String[] userAnswerArray = attempt.open_answer.getValue().split("/");
                    userAnswer = (userAnswerArray[0].contains("-") ? "-" : "") + "<math><mrow><mfrac><mi>" +
                            userAnswerArray[0].replace("-", "") +
                            "</mi><mi>" + userAnswerArray[1] +
                            "</mi></mfrac></mrow></math>";
                }
                // A correct answer is shown in the user's own form; otherwise the first accepted
                // answer from the key is shown.
                if (attempt.is_answered.getValue() && attempt.is_correct.getValue()) {
                    questionHtml = questionHtml.replace("<<questionAnswer>>", userAnswer);
                } else {
                    // The key may list several accepted answers separated by commas, with "{} "
                    // prefixes stripped first; "{} 1/2, 2/4" yields "1/2", split into 1 and 2.
                    String[] questionAnswerArray = question.answer.getValue().replaceAll("\\{\\} ", "").split(",")[0].trim().split("/");
                    String mathMlString = (questionAnswerArray[0].contains("-") ? "-" : "") + "<math><mrow><mfrac><mi>" +
                            questionAnswerArray[0].replace("-", "") +
                            "</mi><mi>" + questionAnswerArray[1] +
                            "</mi></mfrac></mrow></math>";
                    questionHtml = questionHtml.replace("<<questionAnswer>>", mathMlString);
                }
                // The user's answer and the wrong status are filled only for an answered,
                // incorrect attempt; otherwise this method leaves those placeholders untouched.
                if (attempt.is_answered.getValue() && !attempt.is_correct.getValue()) {
                    questionHtml = questionHtml.replace("<<userAnswer>>", userAnswer).replace("<<openAnswerStatus>>", "wrong");
                }
            } else if (question.answer_type.getValue() == Question.AnswerType.Discrete.ordinal()) {
                if (attempt.is_answered.getValue() && attempt.is_correct.getValue()) {
                    questionHtml = questionHtml.replace("<<questionAnswer>>", attempt.open_answer.getValue());
                } else {
                    questionHtml = questionHtml.replace("<<questionAnswer>>", question.answer.getValue().replaceAll("\\{\\} ", "").split(",")[0].trim());
                }
                if (attempt.is_answered.getValue() && !attempt.is_correct.getValue()) {
                    questionHtml = questionHtml.replace("<<userAnswer>>", attempt.open_answer.getValue()).replace("<<openAnswerStatus>>", "wrong");
                }
            }
            // An empty class keeps the open-answer block visible.
            questionHtml = questionHtml.replace("<<openAnswerClass>>", "");
        } else {
            questionHtml = questionHtml.replace("<<openAnswerClass>>", "no-open-answer");
        }
        return questionHtml;
    }

    @Override
    protected String getSelectInPassageText() {
        // Every correct choice's span gets "checked correct" by inserting a class attribute right
        // after its "<sip-uuid" opening.
        String passageText = question.passage.get().body.getValue();
        List<Choice> choices = Choice.table.getBy(question);
        for (Choice choice : choices) {
            if (choice.is_correct.getValue()) {
                String uuid = choice.uuid.getValue();
                passageText = passageText.replace("<sip-" + uuid, "<sip-" + uuid + " class='checked correct'");
            }
        }
        if (attempt.is_answered.getValue() && !attempt.is_correct.getValue()) {
            // For a wrong answer, only the first selected answer's span is marked "checked wrong".
            String uuid = attempt.answers.getAll().get(0).uuid.getValue();
            passageText = passageText.replace("<sip-" + uuid, "<sip-" + uuid + " class='checked wrong'");
        }
        return passageText;
    }

    @Override
    protected String addChoiceStatus(Choice choice, String choiceString) {
        // The selection comes from the single answer id if set, else from the multi-answer id
        // list; it stays null when unanswered, so nothing is marked selected.
        List<String> selectedChoiceIds = null;
        String answerStatus = "review ";
        if (attempt.is_answered.getValue()) {
            if (attempt.answer.getValue() != null) {
                selectedChoiceIds = Collections.singletonList(attempt.answer.getValue());
            } else if (attempt.answers.getIds().size() > 0) {
                selectedChoiceIds = attempt.answers.getIds();
            }
        }
        // Results: correct and selected gives "review success", correct but unselected gives
        // "review correct", wrong and selected gives "review wrong", any other choice keeps
        // "review ".
        if (choice.is_correct.getValue()) {
            if (selectedChoiceIds != null && selectedChoiceIds.contains(choice.getIdValue())) {
                answerStatus += "success";
            } else {
                answerStatus += "correct";
            }
        } else {
            if (selectedChoiceIds != null && selectedChoiceIds.contains(choice.getIdValue())) {
                answerStatus += "wrong";
            }
        }
        return choiceString.replace("<<answerStatus>>", answerStatus);
    }

    @Override
    protected String addReviewSection(String questionHtml) {
        String questionExplanation;
        // A null explanation becomes empty so the regex matching below has a string to work on.
        if (question.explanation.getValue() != null) {
            questionExplanation = question.explanation.getValue();
        } else {
            questionExplanation = "";
        }
        QuestionWithVideo questionWithVideo = getQuestionWithVideo(questionExplanation);

        String showLabels;
        // The labels block is shown only when the question has linked flashcards.
        if (question.flashcards.getIds().size() > 0) {
            showLabels = "show";
        } else {
            showLabels = "";
        }

        // Elimination and history placeholders are blanked; the explanation is passed through
        // safeHtml, then getLatexFromImages, and the video frame, if any, is appended after it.
        String review = reviewTemplate
            .replace("<<eliminateHistoryTitle>>", "")
            .replace("<<eliminationBody>>", "")
            .replace("<<showLabels>>", showLabels)
            .replace("<<showHistory>>", "")
            .replace("<<labelListTitle>>", LtgApp.getInstance().getResources().getString(R.string.label_list_title))
            .replace("<<explanationTitle>>", LtgApp.getInstance().getResources().getString(R.string.explanation_title))
            .replace("<<explanationBody>>", Util.getLatexFromImages(Util.safeHtml(questionWithVideo.questionExplanation)) + (questionWithVideo.videoURL == null ? "":  questionWithVideo.videoURL));
        return questionHtml.replace("<<review>>", review);
    }

    /**
     * Holds the explanation with video tags removed and the chosen frame markup, which is null
     * when no frame is used.
     */
    class QuestionWithVideo {
        String questionExplanation;
        String videoURL;
    }

    public QuestionWithVideo getQuestionWithVideo(String questionExplanation) {
        QuestionWithVideo retVal = new QuestionWithVideo();

        String youkuFrame ="";
        String youtubeFrame ="";

        // DOTALL with greedy .* makes one match span from the first opening tag to the last
        // closing tag, even across lines.
        Pattern youtube = Pattern.compile("<youtube>(?s).*[\\n\\r]?.*</youtube>", Pattern.DOTALL);
        Pattern youku = Pattern.compile("<youku>(?s).*[\\n\\r]?.*</youku>", Pattern.DOTALL);

        Matcher youkuMatcher = youku.matcher(questionExplanation);
        Matcher youtubeMatcher = youtube.matcher(questionExplanation);

        // Each match is appended to the accumulated frame, and that accumulated text is removed
        // from the explanation; the matcher keeps scanning the original string.
        while (youkuMatcher.find()){
            youkuFrame += youkuMatcher.group(0);
            questionExplanation = questionExplanation.replace(youkuFrame,"");
        }
        while (youtubeMatcher.find()){
            youtubeFrame += youtubeMatcher.group(0);
            questionExplanation = questionExplanation.replace(youtubeFrame,"");
        }

        //Only display Youku for China users.
        if(Util.getCountryCode().equals("cn") && !TextUtils.isEmpty(youkuFrame)){
            retVal.videoURL = youkuFrame;
        }
        if(!TextUtils.isEmpty(youtubeFrame)){
            retVal.videoURL = youtubeFrame;
        }

        // The returned text has all matched video markup removed.
        retVal.questionExplanation = questionExplanation;

        return retVal;
    }
}

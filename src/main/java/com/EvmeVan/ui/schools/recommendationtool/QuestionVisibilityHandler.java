/*
 * Applies per-page rules that show, hide, enable or remove questions on a questionnaire page
 * according to answers already given. handleVisibility runs every rule on the same page, and each
 * rule first checks the page id, so a rule only acts on its own page. Most rules reveal a
 * follow-up question once an earlier question's handler reports it finished. The TOEFL and region
 * rules instead choose by the code of the first given answer, and the age rule by a boolean
 * resource. Several rules cast handlers to AppGeneralDataQuestionHandler and call findQuestion
 * without null checks, so the page must hold those questions.
 */
package com.EvmeVan.ui.schools.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.AppGeneralDataQuestionHandler;
import com.pelvonia.questionnaireview.pages.PageState;
import com.pelvonia.questionnaireview.pages.QuestionState;

import org.jetbrains.annotations.NotNull;

public class QuestionVisibilityHandler {
    public static void handleVisibility(@NotNull PageState page){
        handleAgeQuestion(page);
        handleConcentrationQuestions(page);
        handleFinancialAidQuestion(page);
        handleTofelQuestions(page);
        handleRegionQuestion(page);
        handleSchoolSizeQuestion(page);
        handleSchoolTypeQuestion(page);
    }

    private static void handleSchoolTypeQuestion(PageState page) {

        if(page.getPageId() == R.id.schoolTypePage){
            QuestionState schoolTypeQuestion = page.findQuestion(R.id.schoolTypeQuestion);
            AppGeneralDataQuestionHandler schoolTypeHandler =
                    (AppGeneralDataQuestionHandler)schoolTypeQuestion.getQuestionHandler();
            boolean isFilled = schoolTypeHandler.isFinished();
            // Passing isFilled both ways means the public/private question hides again if the type
            // answer stops being finished.
            page.setQuestionVisibility(R.id.schoolPublicQuestion, isFilled);
        }
    }

    private static void handleSchoolSizeQuestion(PageState page) {
        if(page.getPageId() == R.id.classPreferencePage){
            QuestionState schoolSizeQuestion = page.findQuestion(R.id.schoolSizeQuestion);
            AppGeneralDataQuestionHandler sizeHandler = (AppGeneralDataQuestionHandler)schoolSizeQuestion.getQuestionHandler();
            boolean isFilled = sizeHandler.isFinished();
            page.setQuestionVisibility(R.id.schoolSettingQuestion, isFilled);
        }
    }

    private static void handleConcentrationQuestions(@NotNull PageState page){
        if(page.getPageId() == R.id.concetrationPage){
            QuestionState categoryQuestion = page.findQuestion(R.id.concentrationCategoryQuestion);
            AppGeneralDataQuestionHandler question = (AppGeneralDataQuestionHandler)categoryQuestion.getQuestionHandler();
            // With a null, empty or one-item category list the category step is skipped: that
            // question is hidden and disabled and the concentration question is shown at once.
            if(question.getPossibleAnswers() != null && question.getPossibleAnswers().size() > 1) {
                page.setQuestionVisibility(R.id.concentrationCategoryQuestion, true);
                // While no category is chosen, the concentration question's visibility is left as
                // it already was rather than set to hidden.
                if (question.isFinished()) {
                    QuestionState concentrationQuestion = page.findQuestion(R.id.concentrationQuestion);
                    // The title is cleared every time this page is evaluated with a category
                    // chosen.
                    concentrationQuestion.setTitle(null);
                    page.setQuestionVisibility(R.id.concentrationQuestion, true);
                }
            }else{
                page.setQuestionVisibility(R.id.concentrationCategoryQuestion, false);
                page.findQuestion(R.id.concentrationCategoryQuestion).setEnabled(false);
                page.setQuestionVisibility(R.id.concentrationQuestion, true);
            }
        }
    }

    private static void handleTofelQuestions(@NotNull PageState page){
        if(page.getPageId() == R.id.tofelPage){
            QuestionState tofelTaken = page.findQuestion(R.id.tofelTakenQuestion);
            AppGeneralDataQuestionHandler tofelTakenHandler = (AppGeneralDataQuestionHandler)tofelTaken.getQuestionHandler();
            // Until the taken question is answered, nothing on this page changes.
            if(tofelTakenHandler.isFinished()){
                // Only the first given answer counts; its value indexes answersList, e.g.
                // givenAnswers [1] reads the code of answersList entry 1.
                String value = tofelTakenHandler.answersList.get(tofelTakenHandler.givenAnswers.get(0)).code.getValue();
                boolean isTofelTaken = value.equals("SHOW_SCORE");
                page.setQuestionVisibility(R.id.tofelQuestion, isTofelTaken);
                QuestionState tofelQuestion  = page.findQuestion(R.id.tofelQuestion);
                // Visibility is already set by id above; this null check guards only the enabled
                // flag.
                if(tofelQuestion!= null){
                    tofelQuestion.setEnabled(isTofelTaken);
                }
            }
        }
    }

    private static void handleFinancialAidQuestion(@NotNull PageState page){
        if(page.getPageId() == R.id.financialAidPage){
            QuestionState financialQuestion = page.findQuestion(R.id.financialAidQuestion);
            // Uses the plain handler, so no cast is needed for this question.
            page.setQuestionVisibility(R.id.financialAidTakenQuestion, financialQuestion.getQuestionHandler().isFinished());
        }
    }

    private static void handleAgeQuestion(@NotNull PageState page){
        if(page.getPageId() == R.id.genderAndAge){
            // With the resource false, the age question is removed and gender is shown
            // unconditionally with its icon; otherwise gender appears only once age is answered.
            if(!LtgApp.getInstance().getResources().getBoolean(R.bool.property_school_matcher_age_question)){
                page.removeQuestion(R.id.ageQuestion);
                page.setQuestionVisibility(R.id.genderQuestion, true);
                page.findQuestion(R.id.genderQuestion).setIconResId(R.drawable.gender);

            }else{
                QuestionState ageQuestion = page.findQuestion(R.id.ageQuestion);
                page.setQuestionVisibility(R.id.genderQuestion, ageQuestion.getQuestionHandler().isFinished());
            }
        }
    }

    private static void handleRegionQuestion(@NotNull PageState page){
        if(page.getPageId() == R.id.regionPage){
            QuestionState countriesQuestion = page.findQuestion(R.id.regionQuestion);
            AppGeneralDataQuestionHandler countriesQuestionHandler = (AppGeneralDataQuestionHandler)countriesQuestion.getQuestionHandler();
            if(countriesQuestionHandler.isFinished()){
                String value = countriesQuestionHandler.answersList.get(countriesQuestionHandler.givenAnswers.get(0)).code.getValue();
                // A code of exactly "US" shows and enables the states question; any other code
                // hides and disables it.
                boolean isUS = value.equals("US");
                page.setQuestionVisibility(R.id.statesQuestion, isUS);
                if(isUS){
                    page.findQuestion(R.id.statesQuestion).setEnabled(true);
                }else {
                    page.findQuestion(R.id.statesQuestion).setEnabled(false);
                }
            }
        }
    }
}

/*
 * Filters the concentration answers down to those related to the category chosen on another
 * question. initData keeps a full copy of the answers the parent loaded, and updateAnswers
 * rebuilds answersList from that copy on each call. fillData reads the category handler's first
 * given answer, filters, then delegates to the parent. updateAnswers with refill true redraws
 * through the view kept by the last fillData, so fillData must have run first.
 */
package com.EvmeVan.ui.schools.recommendationtool.questionhandler;

import com.EvmeVan.R;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;

import java.util.ArrayList;
import java.util.List;

public class ConcentrationQuestionHandler extends SMAppGeneralDataQuestionHandler{
    private SchoolMatcherActivity activity;
    private List<AppGeneralData> allAnswers;
    private AbsQuestionView questionView;

    public ConcentrationQuestionHandler(SchoolMatcherActivity activity){
        super(new SMAppGeneralDataQuestionHandler.Builder(activity,
                PointsEvent.PointsEvents.SCHOOL_MATCHER_CONCENTRATION,
                R.string.sm_q14_event1,
                AppGeneralData.GeneralDataType.CONCENTRATION));
        this.activity = activity;

    }

    @Override
    public void initData() {
        super.initData();
        // answersList is cleared on every filter, so this copy is the only full pool left to
        // filter from.
        allAnswers = new ArrayList<>(answersList);
    }

    @Override
    public void fillData(AbsQuestionView questionView) {
        ConcentrationCategoryQuestionHandler categoryHandler =
                (ConcentrationCategoryQuestionHandler) activity.questionnaire.findPage(R.id.concetrationPage)
                        .findQuestion(R.id.concentrationCategoryQuestion).getQuestionHandler();


        // givenAnswers holds indices into the category handler's possible answers, so [2] selects
        // the third one.
        if (categoryHandler.givenAnswers.size() > 0) {
            AppGeneralData categoryAnswer = (AppGeneralData) categoryHandler.getPossibleAnswers().
                    get(categoryHandler.givenAnswers.get(0).intValue());

            updateAnswers(categoryAnswer, false);
        }
        super.fillData(questionView);
        this.questionView = questionView;

    }

    public void updateAnswers(AppGeneralData categoryAnswer, boolean refill) {
        if (categoryAnswer != null) {
            answersList.clear();

            String selectedCode = categoryAnswer.code.getValue().trim();

            //fill answer with relative answers
            for (int i = 0; i < allAnswers.size(); i++) {
                // related_codes is comma-separated and each part is trimmed, so "A, B" matches a
                // selected code of A or B; a code listed twice adds the answer twice.
                String[] codes = allAnswers.get(i).related_codes.
                        getValue().split(",");

                for (String code: codes) {
                    if (code != null &&
                            code.trim().equals(selectedCode))
                        answersList.add(allAnswers.get(i));
                }
            }
        }

        //update prev answers
        prevAnswers = getUserAnswers(true);

        updateAnswerTitles();
        // The nested fillData calls this method again with refill false, so the redraw does not
        // loop.
        if (refill)
            fillData(questionView);
    }
}

/*
 * A full-width list of answers with dividers, built on the button view with a fixed LIST layout,
 * no padding and its own row layout. XML layout and margin attributes are ignored, and the divider
 * is attached again after each rebuild.
 */
package com.pelvonia.questionnaireview.questions;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvonia.questionnaireview.R;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.view.DividerItemDecoration;

/**
 * The view for a list with possible answers
 */

public class ListQuestionView extends ButtonsQuestionView {

    DividerItemDecoration itemDecoration;

    public ListQuestionView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public ListQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(AttributeSet attributeSet) {
        // Made before the base init runs, so it already exists if updateViewParams runs from
        // there.
        itemDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider, true, true);
        super.init(attributeSet);
    }

    @Override
    protected void extractAttributes(AttributeSet attributeSet) {
        // Replaces attribute reading entirely, so the XML layout choice is ignored and side
        // padding is zero.
        buttonsLayout = ButtonsLayout.LIST;
        buttonHeightMargin = 0;
        buttonWidthMargin = 0;
    }

    @Override
    public void updateViewParams() {
        super.updateViewParams();

        // Removing first keeps repeated updates from stacking one divider on top of another.
        buttonsRecyclerView.removeItemDecoration(itemDecoration);
        buttonsRecyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.list_row;
    }
}

/*
 * Shows a question that is only a heading: the question state's title, read as HTML, goes into a
 * dedicated heading view. The inherited title, subtitle and icon are hidden. updateViewParams does
 * not call the superclass version, so none of the base view's own updates run.
 */
package com.pelvonia.questionnaireview.questions;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelvonia.questionnaireview.R;
import com.pelvonia.questionnaireview.pages.QuestionState;

public class TextOnlyQuestionView extends AbsQuestionView {

    private TextView heading;

    public TextOnlyQuestionView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public TextOnlyQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextOnlyQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.text_only_question;
    }

    @Override
    protected void assignViews() {
        heading = (TextView) findViewById(R.id.heading);
    }

    @Override
    public void updateViewParams() {

        // A null title leaves the heading's existing text as it is.
        if (questionState.getTitle() != null)
            heading.setText(Html.fromHtml(questionState.getTitle()));

        // title, subTitle and icon are inherited from the base view and are hidden even when the
        // title is null.
        title.setVisibility(GONE);
        subTitle.setVisibility(GONE);
        icon.setVisibility(GONE);
    }
}

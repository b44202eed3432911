/*
 * Base view for one question: a vertical LinearLayout whose subclass supplies a content layout and
 * its view lookups, with an icon, title and subtitle stacked above that content. The state is
 * either passed in or built from the Question XML attributes in init, and each redraw copies the
 * title, subtitle, title size and icon from that state in updateViewParams. The state's callback
 * points back to this view, so the state setters cause a redraw. Answers leave the view as
 * AnswerEvents that carry the question id and the adapter; AutoCompleteQuestionView posts them on
 * EventBus, where PageLayout receives them.
 */
package com.pelvonia.questionnaireview.questions;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonia.questionnaireview.R;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.questions.adapters.QuestionAdapter;
import com.pelvonia.questionnaireview.util.Util;

public abstract class AbsQuestionView extends LinearLayout implements QuestionState.QuestionStateCallback {

    public TextView subTitle;
    public TextView title;
    protected QuestionAdapter questionAdapter;
    protected QuestionState questionState;
    protected ImageView icon;

    /**
     * The callback is set before init runs because init draws from the state; with null attrs,
     * init keeps this state instead of building a new one.
     */
    public AbsQuestionView(Context context, QuestionState questionState) {
        super(context);
        this.questionState = questionState;
        questionState.setCallback(this);
        // Full width and content height, to fit the page's vertical container.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        init(null);
    }

    public AbsQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AbsQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Empty or null title or subtitle hides that view, and only a positive icon resource id shows
     * the icon. It runs from init, on state changes and from PageLayout.drawViews, so overrides
     * must only use views that assignViews has already set.
     */
    public void updateViewParams() {
        String title = getQuestionState().getTitle();
        this.title.setText(title);
        // The size is already in pixels, because XML dimensions are read with
        // getDimensionPixelSize, with a default from Util.convertToPixels.
        this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getQuestionState().getTitleSize());
        this.title.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);

        String subTitle = getQuestionState().getSubtitle();
        this.subTitle.setText(subTitle);
        this.subTitle.setVisibility(TextUtils.isEmpty(subTitle) ? GONE : VISIBLE);

        int iconResId = getQuestionState().getIconResId();
        if (iconResId > 0) {
            icon.setImageResource(iconResId);
            icon.setVisibility(VISIBLE);
        } else {
            icon.setVisibility(GONE);
        }
    }

    /**
     * The order matters: the state must exist first, then the content layout is inflated, then the
     * three header views are prepended, then the subclass views are looked up, and only then does
     * updateViewParams run.
     */
    protected void init(AttributeSet attrs) {

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        if (attrs != null) {
            TypedArray questionTypeArray = getContext().obtainStyledAttributes(attrs, R.styleable.Question);
            // On the XML path this view is the callback, the id is the view's XML id, and an order
            // of -1 lets PageLayout replace it with the child index.
            questionState = new QuestionState(this,
                    getId(),
                    questionTypeArray.getString(R.styleable.Question_questionTitle),
                    questionTypeArray.getString(R.styleable.Question_questionSubtitle),
                    questionTypeArray.getBoolean(R.styleable.Question_questionVisible, true),
                    questionTypeArray.getInt(R.styleable.Question_questionOrder, -1),
                    isEnabled(),
                    questionTypeArray.getResourceId(R.styleable.Question_questionIcon, -1),
                    questionTypeArray.getDimensionPixelSize(R.styleable.Question_questionTitleSize, Util.convertToPixels(getResources(), 22)),
                    questionTypeArray.getBoolean(R.styleable.Question_questionRequired, true)
            );

            questionTypeArray.recycle();
        }

        // The subclass content goes in first, so the headers added at index 0 end up above it.
        inflate(getContext(), getLayoutID(), this);

        subTitle = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.question_subtitle, this, false);
        addView(subTitle, 0); //prepend so it sits above the question content

        title = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.page_row, this, false);
        addView(title, 0); //prepend so it sits above the subtitle

        icon = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.question_icon, this, false);
        addView(icon, 0); //prepend so it sits above the title

        assignViews();
       updateViewParams();
    }

    /**
     * The state object itself is the saved instance, with the parent state inside; restore unwraps
     * only that parent state and keeps the current questionState.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        questionState.setSuperState(super.onSaveInstanceState());
        return questionState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(((QuestionState) state).getSuperState());
    }

    public QuestionAdapter getQuestionAdapter() {
        return questionAdapter;
    }

    public void setQuestionAdapter(QuestionAdapter questionAdapter) {
        this.questionAdapter = questionAdapter;
        updateViewParams();
    }

    public QuestionState getQuestionState() {
        return questionState;
    }

    protected abstract int getLayoutID();

    protected abstract void assignViews();

    /**
     * Callback from QuestionState setters; it redraws from the updated state.
     */
    @Override
    public void stateUpdated() {
        updateViewParams();
    }


    /**
     * Subscribers will receive AnswerEvent objects
     */
    public class AnswerEvent {
        /**
         * Id of the answered question, used to find the matching QuestionState.
         */
        private int questionId;
        private QuestionAdapter questionAdapter;

        public AnswerEvent(int id, QuestionAdapter questionAdapter) {
            this.questionId = id;
            this.questionAdapter = questionAdapter;
        }

        public int getQuestionId() {
            return questionId;
        }

        public QuestionAdapter getQuestionAdapter() {
            return questionAdapter;
        }
    }
}

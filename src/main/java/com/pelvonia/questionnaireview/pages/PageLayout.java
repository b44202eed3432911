package com.pelvonia.questionnaireview.pages;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvonia.questionnaireview.R;
import com.pelvonia.questionnaireview.questions.AbsQuestionView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The main Page container. It is responsible for handling a set of questions as {@link AbsQuestionView} in a LinearLayout.
 * It receives the AnswerEvents posted through EventBus and hands them to the {@link QuestionHandler} of the matching
 * {@link QuestionState} of its {@link PageState}.
 *
 * @attr id
 * The id identifies the page.
 * @attr pageInfoText
 * The pageInfoText is a descriptive text for the page.
 * @attr pageOrder
 * The order of the page.
 * @attr pageStage
 * It is used to differentiate the stages of the questionnaire.
 * @attr pageVisible
 * Show/hide really.
 */
public class PageLayout extends LinearLayout implements PageState.PageStateChanged {

    /**
     * Key for the saved page state.
     */
    private static final String ARG_STATE = "state";

    /**
     * Set by the state constructor, or built from XML attributes in init; onRestoreInstanceState
     * keeps this instance and restores only the parent classes' state.
     */
    protected PageState pageState;


    /**
     * This contains the questions in this layout.
     */
    public ArrayList<AbsQuestionView> initialQuestionList;

    private LinearLayout container;

    /**
     * Constructor for the Page private use.
     *
     * @param context
     *         the context of the page.
     * @param state
     *         the state of this page.
     */
    public PageLayout(Context context, PageState state) {
        super(context);
        pageState = state;
        init(null);
    }

    public PageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * With attributes, a new PageState is built from them; without, the one passed to the
     * constructor is used. The page registers as the state's callback so changes redraw it.
     */
    public void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray pageTypArray = getContext().obtainStyledAttributes(attrs, R.styleable.Page);
            // Missing attributes default to order -1, stage 0 and visible.
            pageState = new PageState((pageTypArray.getString(R.styleable.Page_pageInfoText)), getId(),
                    (pageTypArray.getInt(R.styleable.Page_pageOrder, -1)),
                    pageTypArray.getInt(R.styleable.Page_pageStage, 0),
                    pageTypArray.getBoolean(R.styleable.Page_pageVisible, true));
            pageTypArray.recycle();
        }
        pageState.setCallback(this);

        inflate(getContext(), R.layout.page_fragment, this);
        container = (LinearLayout) findViewById(R.id.container);
    }

    /**
     * Inserting the questions to the page
     */
    protected void drawViews() {
        // A view can have only one parent, so the container is emptied before every question is
        // added again.
        container.removeAllViews();
        for (AbsQuestionView view : initialQuestionList) {
            // Hidden questions stay in the container as GONE, so the XML order of
            // initialQuestionList is kept.
            view.setVisibility(getQuestionList().contains(view) ? View.VISIBLE: View.GONE);
            view.updateViewParams();
            container.addView(view);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // XML children are first inflated straight into this layout; question views are collected
        // here and moved into the container. A question with order 0 or less takes its child
        // index, e.g. the third child gets order 2.
        initialQuestionList = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AbsQuestionView) {
                AbsQuestionView question = (AbsQuestionView) getChildAt(i);
                if(question.getQuestionState().getQuestionOrder() <= 0) {
                    question.getQuestionState().setQuestionOrder(i);
                }
                initialQuestionList.add(question);
            }
        }
        // Removal happens after the scan so the child indices used above do not shift.
        for (AbsQuestionView view : initialQuestionList) {
            removeView(view);
        }
        drawViews();
    }

    /**
     * Returns the current PageState.
     *
     * @return instance of the current PageState
     */
    public PageState getPageState() {
        return pageState;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        //begin boilerplate code that allows parent classes to save state
        pageState.setSuperState(super.onSaveInstanceState());
        return pageState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        //begin boilerplate code so parent classes can restore state
        super.onRestoreInstanceState(((PageState) state).getSuperState());
    }

    /**
     * Returns only the visible questions of this page.
     *
     * @return visible ones in the page
     */
    protected List<AbsQuestionView> getQuestionList() {
        // Keeps the original order; the list is empty when no question is visible.
        List<AbsQuestionView> list = new ArrayList<>();
        for (AbsQuestionView view : initialQuestionList) {
            if (view.getQuestionState().isVisible()) {
                list.add(view);
            }
        }
        return list;
    }

    //EventBus
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // EventBus rejects a second register of the same subscriber, and a view can be attached
        // more than once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering on detach stops a detached page from receiving events and from being held
        // by the bus.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Subscriber method to receive the sent AnswerEvents and hand the given answer to the handler of the matching question.
     *
     * @param answerEvent
     *         the given AnswerEvent.
     */
    @Subscribe
    public void onAnswerEvent(AbsQuestionView.AnswerEvent answerEvent) {
        // Every registered page receives every AnswerEvent; when findQuestion returns null for the
        // id, the event is ignored.
        QuestionState questionState = pageState.findQuestion(answerEvent.getQuestionId());
        if (questionState != null) {
            questionState.getQuestionHandler().setAnswer(answerEvent);
        }
    }

    @Override
    public void OnPageStateChanged() {
        drawViews();
    }

    @Override
    public void OnQuestionVisibilityChanged(int questionId, boolean visible) {
        // The id is searched in this page's view tree.
        findViewById(questionId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

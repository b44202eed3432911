/*
 * Shows a question's answers as a RecyclerView of buttons arranged in one row, a two-column grid
 * or a vertical list. The layout choice and the padding are read from XML attributes before the
 * base init runs. updateViewParams rebuilds the layout manager and adapter from the current
 * questionAdapter, so it must run again after the layout or adapter changes. A click goes through
 * buttonClicked, which updates the question adapter, redraws every row and posts an AnswerEvent
 * with the question id and the adapter.
 */
package com.pelvonia.questionnaireview.questions;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvonia.questionnaireview.R;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.util.Util;

import org.greenrobot.eventbus.EventBus;

/**
 * The view for clickable buttons
 */

public class ButtonsQuestionView extends AbsQuestionView {

    protected RecyclerView buttonsRecyclerView;
    /**
     * buttonWidthMargin becomes the left and right padding of the recycler in GRID and LIST
     * layouts; changing either margin here takes effect only at the next updateViewParams.
     */
    protected int buttonHeightMargin, buttonWidthMargin;
    protected ButtonsLayout buttonsLayout;
    /**
     * Replaced on every updateViewParams that passes its null checks, so the recycler never keeps
     * a stale span count.
     */
    RecyclerView.LayoutManager layoutManager;
    protected RecyclerView.Adapter adapter;

    public ButtonsQuestionView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public ButtonsQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonsQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(AttributeSet attributeSet) {
        // Runs first so the layout choice and margins are already set when the base init runs.
        extractAttributes(attributeSet);
        super.init(attributeSet);
    }

    protected void extractAttributes(AttributeSet attributeSet) {
        buttonHeightMargin = Util.convertToPixels(getResources(), 5);
        buttonWidthMargin = Util.convertToPixels(getResources(), 30);
        TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.Question);
        // The enum index comes straight from the attribute; with no attribute the default 2 picks
        // values()[2], LIST, and a value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        buttonsLayout = ButtonsLayout.values()[a.getInt(R.styleable.Question_buttonsLayout, 2)];

        a.recycle();
    }

    /**
     * Need for button height margin
     */
    public int getButtonHeightMargin() {
        return buttonHeightMargin;
    }

    public void setButtonHeightMargin(int buttonHeightMargin) {
        this.buttonHeightMargin = buttonHeightMargin;
    }

    /**
     * Need for button width margin
     */
    public int getButtonWidthMargin() {
        return buttonWidthMargin;
    }

    public void setButtonWidthMargin(int buttonWidthMargin) {
        this.buttonWidthMargin = buttonWidthMargin;
    }

    /**
     * To make a line, grid and etc
     */
    public ButtonsLayout getButtonsLayout() {
        return buttonsLayout;
    }

    public void setButtonsLayout(ButtonsLayout buttonsLayout) {
        // Unlike the margin setters, this rebuilds the recycler at once.
        this.buttonsLayout = buttonsLayout;
        updateViewParams();
    }

    @Override
    protected int getLayoutID() {
        return R.layout.buttons_fragment;
    }

    @Override
    protected void assignViews() {
        buttonsRecyclerView = (RecyclerView) findViewById(R.id.buttons_recycler_view);
    }

    @Override
    public void updateViewParams() {
        super.updateViewParams();
        // Both values can still be null while the view is being built, so nothing is laid out
        // until both are set.
        if (questionAdapter != null && buttonsLayout != null) {

            switch (buttonsLayout) {
                case ONE_LINE:
                    // One column per answer puts every button on a single row, e.g. 4 answers give
                    // 4 columns; GridLayoutManager rejects a span count below 1, so an adapter
                    // with no answers throws here.
                    layoutManager = new GridLayoutManager(getContext(), questionAdapter.getCount());
                    break;
                case GRID:
                    layoutManager = new GridLayoutManager(getContext(), 2);
                    break;
                case LIST:
                    layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                    break;
                default:
                    break;
            }
            buttonsRecyclerView.setLayoutManager(layoutManager);
            buttonsRecyclerView.setNestedScrollingEnabled(false);
            layoutManager.setAutoMeasureEnabled(true);
            // A new adapter is made on each update, which lets subclasses swap in their own
            // through newAdapter.
            adapter = newAdapter();
            buttonsRecyclerView.setAdapter(adapter);

            // ONE_LINE gets no side padding so all its columns can use the full width.
            if (!buttonsLayout.equals(ButtonsLayout.ONE_LINE)) {
                buttonsRecyclerView.setPadding(buttonWidthMargin, 0, buttonWidthMargin, 0);
            }
        }
    }

    protected RecyclerView.Adapter newAdapter() {
        return new ButtonsAdapter();
    }

    protected int getRowLayoutId() {
        return R.layout.buttons_page_row;
    }

    protected void buttonClicked(int position, boolean b) {
        // Clicking an answer that is already selected does nothing, so buttons act like radio
        // choices and never post a repeated answer.
        if (!questionAdapter.isSelected(position)) {
            questionAdapter.onItemChanged(position, b);
            // Every row is rebound because selecting one answer can change the selected and
            // enabled state of others.
            adapter.notifyDataSetChanged();
            buttonsRecyclerView.scrollToPosition(position);
            EventBus.getDefault().post(new AnswerEvent(questionState.getQuestionId(), questionAdapter));
        }
    }

    class ButtonViewHolder extends RecyclerView.ViewHolder {
        Button button;

        ButtonViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.selectButton);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wanted state is the opposite of the button's current state, e.g. an
                    // unselected button asks for true.
                    buttonClicked(getAdapterPosition(), !v.isSelected());
                }
            });
        }
    }

    class ButtonsAdapter extends RecyclerView.Adapter<ButtonViewHolder> {

        @Override
        public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new ButtonViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(getRowLayoutId(), parent, false));
        }

        @Override
        public void onBindViewHolder(ButtonViewHolder holder, int position) {
            holder.button.setText(questionAdapter.getTitle(position));
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();

            // Only LIST stretches each row to full width; ONE_LINE and GRID keep the width from
            // the row layout.
            if (buttonsLayout.equals(ButtonsLayout.LIST)) {

                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.itemView.setLayoutParams(layoutParams);
            }
            // State is reapplied on each bind because recycled holders keep the state of the row
            // they showed before.
            holder.button.setSelected(questionAdapter.isSelected(position));
            holder.button.setEnabled(questionAdapter.isEnabled(position));
        }

        @Override
        public int getItemCount() {
            return questionAdapter.getCount();
        }
    }

    public enum ButtonsLayout {
        ONE_LINE,
        GRID,
        LIST
    }

}

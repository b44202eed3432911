/*
 * Shows each answer as a CheckBox row in the parent's recycler, so several answers can be chosen
 * at once. It reuses the parent's layout choices and rebuild step and only changes the adapter and
 * the click handling. A click records the new checked state in the question adapter, redraws all
 * rows and posts an AnswerEvent.
 */
package com.pelvonia.questionnaireview.questions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.pelvonia.questionnaireview.R;
import com.pelvonia.questionnaireview.pages.QuestionState;

import org.greenrobot.eventbus.EventBus;

/**
 * The view for several check boxes
 */
public class CheckBoxesQuestionView extends ButtonsQuestionView {

    /**
     * Hides the parent's field; newAdapter stores the same CheckBoxAdapter here while the parent
     * stores the returned value in its own field, so both refer to one adapter.
     */
    protected CheckBoxAdapter adapter;

    public CheckBoxesQuestionView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public CheckBoxesQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxesQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected RecyclerView.Adapter newAdapter() {
        adapter = new CheckBoxAdapter();
        return adapter;
    }

    class CheckBoxAdapter extends RecyclerView.Adapter<CheckBoxViewHolder> {

        @Override
        public CheckBoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses a fixed row layout, so getRowLayoutId has no effect on this view.
            CheckBoxViewHolder viewHolder = new CheckBoxViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.check_box_row, parent, false));
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CheckBoxViewHolder holder, int position) {
            holder.checkBox.setText(questionAdapter.getTitle(position));

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();

            if (buttonsLayout.equals(ButtonsLayout.LIST)) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.itemView.setLayoutParams(layoutParams);
            }
            holder.checkBox.setChecked(questionAdapter.isSelected(position));
            holder.checkBox.setEnabled(questionAdapter.isEnabled(position));

            // Disabled rows are dimmed to 30 percent opacity as well as being made unclickable.
            if (questionAdapter.isEnabled(position)) {
                holder.itemView.setAlpha(1.0f);
            } else {
                holder.itemView.setAlpha(.3f);
            }
        }

        @Override
        public int getItemCount() {
            return questionAdapter.getCount();
        }
    }

    class CheckBoxViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        public CheckBoxViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = getAdapterPosition();

                    // A CheckBox toggles itself before its click listener runs, so isChecked
                    // already holds the new state; unlike the button view there is no guard, so
                    // clicking a checked box unchecks it and posts that change.
                    questionAdapter.onItemChanged(adapterPosition, checkBox.isChecked());
                    // All rows are rebound because one change can enable or disable other answers.
                    adapter.notifyDataSetChanged();
                    buttonsRecyclerView.getLayoutManager().scrollToPosition(adapterPosition);

                    EventBus.getDefault().post(new AnswerEvent(questionState.getQuestionId(), questionAdapter));
                }
            });
        }
    }
}

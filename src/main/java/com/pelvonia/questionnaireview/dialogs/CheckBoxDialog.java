/*
 * Shows a list question's answers as a scrolling column of checkboxes inside the base dialog, so
 * the user can pick several answers. It overrides the base layout, view lookup and list setup, and
 * reads every row's title, checked state and enabled state from the shared ListQuestionAdapter.
 * Each checkbox click writes straight back to that adapter and redraws all rows. OK dismisses with
 * the dismiss listener firing; Cancel dismisses after turning off shouldSendEvent.
 */
package com.pelvonia.questionnaireview.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvonia.questionnaireview.R;
import com.pelvonia.questionnaireview.questions.adapters.ListQuestionAdapter;

public class CheckBoxDialog extends ListDialogFragment implements View.OnClickListener {

    protected RecyclerView recyclerView;
    protected Button okButton, cancelButton;

    public CheckBoxDialog(Context context, boolean boolCancelOutside, String dialogTitle, ListQuestionAdapter questionAdapter, DialogInterface.OnDismissListener onDismissListener) {
        super(context, boolCancelOutside, dialogTitle, questionAdapter, onDismissListener);
    }

    protected View rootView;

    @Override
    protected int getLayoutId() {
        // In this layout item_list is a RecyclerView, not the ListView the base class expects, so
        // both initViews and initList are overridden.
        return R.layout.dialog_checkbox_fragment;
    }

    @Override
    protected void initViews() {
        // The base onCreate calls initViews before initTitle, so titleTextView must be set here
        // for the inherited initTitle to fill it.
        titleTextView = (TextView) findViewById(R.id.title);
        recyclerView = (RecyclerView) findViewById(R.id.item_list);
        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void initList() {
        // This replaces the base ArrayAdapter setup completely, so the base itemList and adapter
        // fields stay unset for this dialog.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new CheckBoxAdapter());

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.okButton) {
            // shouldSendEvent is still true here, so the wrapped dismiss listener is notified.
            dismiss();
        } else if (v.getId() == R.id.cancelButton) {
            // cancelling closes the dialog without notifying the dismiss listener
            shouldSendEvent = false;
            dismiss();
        }
    }

    class CheckBoxViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        public CheckBoxViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the holder's current adapter position and the new checked state. The
                    // full refresh rebinds every row, so a change that alters other answers'
                    // selected or enabled state in the adapter shows at once.
                    questionAdapter.onItemChanged(getAdapterPosition(), checkBox.isChecked());
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    class CheckBoxAdapter extends RecyclerView.Adapter<CheckBoxViewHolder> {

        @Override
        public CheckBoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CheckBoxViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.check_box_row_dialog, parent, false));
        }

        @Override
        public void onBindViewHolder(CheckBoxViewHolder holder, int position) {
            // State comes only from questionAdapter on each bind, so recycled row views never keep
            // an earlier row's checked or enabled value.
            holder.checkBox.setText(questionAdapter.getTitle(position));
            holder.checkBox.setChecked(questionAdapter.isSelected(position));
            holder.checkBox.setEnabled(questionAdapter.isEnabled(position));
        }

        @Override
        public int getItemCount() {
            // The row count tracks the question adapter, so it must be refreshed whenever that
            // adapter changes size.
            return questionAdapter.getCount();
        }
    }

}

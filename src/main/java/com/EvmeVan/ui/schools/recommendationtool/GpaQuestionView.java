/*
 * Shows a single-choice list of grade rows, each with the answer title plus a grade point and a
 * percentage read from a string resource named by the answer's code. setAnswers stores the
 * answers, builds a SimpleQuestionAdapter over their titles with one index preselected, and
 * refreshes the view. The inner GpaAdapter draws rows from that same stored list, and reads
 * highlight state from the question adapter. Tapping an unselected row updates the question
 * adapter, rebinds every row and posts an AnswerEvent on the default EventBus.
 */
package com.EvmeVan.ui.schools.recommendationtool;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.AppGeneralData;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.questions.ListQuestionView;
import com.pelvonia.questionnaireview.questions.adapters.SimpleQuestionAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GpaQuestionView extends ListQuestionView {
    public GpaQuestionView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public GpaQuestionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public GpaQuestionView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Read by GpaAdapter for both the row count and the row contents, so setAnswers must run
     * before the list binds.
     */
    private List<AppGeneralData> answers;

    @SuppressWarnings("unchecked")
    public void setAnswers(List<AppGeneralData> answers, int selectedAnswer){
        this.answers = answers;
        List<String> answersTitles = new ArrayList<String>();
        for(AppGeneralData answer: answers){
            answersTitles.add(answer.getTitle());
        }
        // Titles keep the order of answers, so a position means the same answer in both adapters;
        // the selected index becomes a one-element list, e.g. 2 gives [2].
        this.questionAdapter = new SimpleQuestionAdapter<>(this, answersTitles, 1);
        ((SimpleQuestionAdapter)this.questionAdapter).setGivenAnswers(
                new ArrayList<Integer>(Collections.singleton(selectedAnswer)));
        updateViewParams();
    }

    @Override
    protected RecyclerView.Adapter newAdapter() {
        return new GpaAdapter();
    }

    class GpaAdapter extends RecyclerView.Adapter<GpaRowView>{

        @Override
        public GpaRowView onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the holder's view itself.
            return new GpaRowView(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_gpa, parent, false));
        }

        @SuppressWarnings({"ConstantConditions", "Range"})
        @Override
        public void onBindViewHolder(GpaRowView holder, int position) {
            AppGeneralData answer = answers.get(position);
            holder.grade_letter.setText(answer.getTitle());
            String code = answer.code.getValue();
            try {
                // The answer code must equal the name of a public R.string field; reflection reads
                // that static field's int id, so the object passed to getInt is not used.
                Field remoteStringR = R.string.class.getField(code);
                int idForRemoteString = remoteStringR.getInt(remoteStringR);
                // The resource text is split on commas, e.g. "3.7,90" gives point "3.7" and
                // percentage "90".
                String[] gpaParts = getResources().getString(idForRemoteString).split(",");
                holder.grade_point.setText(gpaParts[0]);
                holder.grade_percentage.setText(gpaParts[1]);
            }catch (Exception e){
                Log.e("Ready4", "can't parse gpa value: " + e.getMessage());
                holder.grade_point.setText("");
                holder.grade_percentage.setText("");
            }
            // The highlight comes from the question adapter, so rows always mirror its selection
            // rather than their own state.
            holder.itemView.setSelected(questionAdapter.isSelected(position));
        }

        @Override
        public int getItemCount() {
            return answers.size();
        }
    }

    class GpaRowView extends RecyclerView.ViewHolder{
        TextView grade_letter, grade_point, grade_percentage;
        GpaRowView(View itemView) {
            super(itemView);
            grade_letter = (TextView) itemView.findViewById(R.id.gpa_letter_grade);
            grade_point = (TextView) itemView.findViewById(R.id.gpa_grade_point);
            grade_percentage = (TextView) itemView.findViewById(R.id.gpa_percentage);

            itemView.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void onClick(View view) {
                    // Tapping the row that is already selected does nothing, so the answer cannot
                    // be cleared this way and no repeat event is posted.
                    if (questionAdapter.isSelected(getAdapterPosition()))
                        return;

                    questionAdapter.onItemChanged(getAdapterPosition(), !view.isSelected());
                    // Every row is rebound so the previously selected row also loses its
                    // highlight.
                    adapter.notifyDataSetChanged();

                    EventBus.getDefault().post(new AnswerEvent(questionState.getQuestionId(), questionAdapter));
                }
            });
        }
    }
}

/*
 * Asks for a date through the platform DatePickerDialog and shows it as text. The dialog opens at
 * the date held by a DateQuestionAdapter and is limited to that adapter's minimum and maximum
 * dates. A chosen date is stored back in the adapter, the text is refreshed and an AnswerEvent is
 * posted.
 */
package com.pelvonia.questionnaireview.questions;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.questions.adapters.DateQuestionAdapter;
import com.pelvonia.questionnaireview.questions.adapters.QuestionAdapter;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

/**
 * The view when date should be set, e.g. the birth date
 */

public class DatePickerQuestionView extends AbsQuestionWithDialogView implements DatePickerDialog.OnDateSetListener {

    /**
     * This field hides any adapter in the base class. It is set only through
     * setQuestionAdapter(DateQuestionAdapter) and read through getQuestionAdapter().
     */
    private DateQuestionAdapter questionAdapter;

    public DatePickerQuestionView(Context context, QuestionState questionState) {
        super(context, questionState);
    }

    public DatePickerQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatePickerQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Dialog getDialog() {
        // The adapter must be set before the dialog is opened; the picker starts at the year,
        // month and day of the adapter's calendar.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), this,
                questionAdapter.getCalendar().get(Calendar.YEAR),
                questionAdapter.getCalendar().get(Calendar.MONTH),
                questionAdapter.getCalendar().get(Calendar.DAY_OF_MONTH));

        // DatePicker takes these bounds as milliseconds since the epoch, so the adapter returns
        // its limits in that form.
        datePickerDialog.getDatePicker().setMinDate(questionAdapter.getMinDate());
        datePickerDialog.getDatePicker().setMaxDate(questionAdapter.getMaxDate());
        return datePickerDialog;
    }

    @Override
    public void updateViewParams() {
        super.updateViewParams();
        // The adapter is still null until setQuestionAdapter(DateQuestionAdapter) runs, so no text
        // is shown before then.
        if (questionAdapter != null) {
            textView.setText(questionAdapter.getFormattedDate());
        }
    }

    @Override
    /**
     * Use {@link #setQuestionAdapter(DateQuestionAdapter)}
     */
    @Deprecated
    public void setQuestionAdapter(QuestionAdapter questionAdapter) {
        //Do nothing
    }

    public void setQuestionAdapter(DateQuestionAdapter questionAdapter) {
        this.questionAdapter = questionAdapter;
        updateViewParams();
    }

    @Override
    public DateQuestionAdapter getQuestionAdapter() {
        return questionAdapter;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Starts from the current time and replaces only year, month and day, so the stored
        // calendar keeps the time of day at which the date was picked; month is zero based in both
        // DatePicker and Calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        questionAdapter.setCalendar(calendar);
        // Refreshes the text with the newly formatted date before the answer is posted.
        updateViewParams();
        EventBus.getDefault().post(new AnswerEvent(questionState.getQuestionId(), questionAdapter));
    }
}

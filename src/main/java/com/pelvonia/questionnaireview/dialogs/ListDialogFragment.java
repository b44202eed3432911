/*
 * Base dialog for choosing one answer from a list question. The constructor wraps the caller's
 * dismiss listener so that subclasses can suppress it through shouldSendEvent, removes the title
 * bar, and sets the layout chosen by getLayoutId. onCreate then widens the window and runs
 * initViews, initTitle and initList in that order, so each step can rely on views found by the one
 * before. The list shows adapterList, which is filled from ListQuestionAdapter titles; a tap maps
 * the title back to its answer index, marks it selected and dismisses.
 */
package com.pelvonia.questionnaireview.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvonia.questionnaireview.R;
import com.pelvonia.questionnaireview.questions.adapters.ListQuestionAdapter;

import java.util.ArrayList;

public class ListDialogFragment extends Dialog  {

    public static final String ARGUMENTS_TITLE = "title_arg";
    public static final String ARGUMENTS_ADAPTER = "adapter_arg";


    protected String dialogTitle;
    protected TextView titleTextView;
    protected ListView itemList;
    /**
     * The same list instance backs the ArrayAdapter, so subclasses change the shown rows by
     * editing it and calling adapter.notifyDataSetChanged.
     */
    protected final ArrayList<String> adapterList = new ArrayList<>();

    protected ArrayAdapter<String> adapter;
    protected boolean shouldSendEvent = true;

    protected ListQuestionAdapter questionAdapter;
    protected DialogInterface.OnDismissListener onDismissListener;

    /**
     * The constructor calls this during super construction, so overrides must not read subclass
     * fields, which are not yet set at that point.
     */
    protected int getLayoutId() {
        return R.layout.dialog_picker_fragment;
    }

    public ListDialogFragment(Context context, boolean boolCancelOutside, String dialogTitle, ListQuestionAdapter questionAdapter, final DialogInterface.OnDismissListener onDismissListener) {
        super(context, boolCancelOutside, (DialogInterface.OnCancelListener) null);
        this.dialogTitle = dialogTitle;
        this.questionAdapter = questionAdapter;
        // The listener fires only while shouldSendEvent is true, letting a cancel path close the
        // dialog silently.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (shouldSendEvent && onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
            }
        });
        // Window features must be requested before content is added, so this line has to stay
        // ahead of setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutId());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // Full screen width with height fitted to the content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        getWindow().setAttributes(lp);
        initViews();
        initTitle();
        initList();
    }

    protected void initViews() {
        itemList = (ListView) findViewById(R.id.item_list);
        titleTextView = (TextView) findViewById(R.id.title);
    }

    protected void initTitle() {
        // With a null or empty title the view keeps whatever visibility the layout gives it.
        if (dialogTitle != null && !dialogTitle.isEmpty()) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(dialogTitle);
        }
    }

    protected void initList() {
        initAdapterArray();
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, adapterList);
        itemList.setAdapter(adapter);
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the shown list may be filtered, so map the title back to its answer index
                String title = (String) parent.getItemAtPosition(position);
                // Example: answers apple, orange, watermelon, melon filtered by "mel" show melon
                // then watermelon; tapping row 0 resolves "melon" to answer index 3, which is
                // marked selected before the dialog dismisses and notifies the listener.
                questionAdapter.onItemChanged(questionAdapter.getAnswerIndex(title), true);
                dismiss();
            }
        });

        // A negative focus index means no answer to scroll to.
        if (questionAdapter.getFocusIndex() >= 0) {
            itemList.setSelection(questionAdapter.getFocusIndex());
        }

    }

    /**
     * Appends without clearing, so callers that refill the list must clear adapterList first.
     */
    protected void initAdapterArray() {
        for (int i = 0; i < questionAdapter.getCount(); i++) {
            adapterList.add(questionAdapter.getTitle(i));
        }
    }

}

/*
 * Turns the single-choice list dialog into a searchable one: the title becomes the search field's
 * hint, and typing filters the shared adapterList in place. It reuses the base list setup, then
 * adds keyboard handling: the keyboard is requested on open, hidden when the field loses focus,
 * and focus is dropped on the Done action. Filtering keeps sticky answers and prefix matches ahead
 * of substring matches, and an empty query restores the full list. Taps still go through the base
 * click handler, which maps the tapped title back to its answer index.
 */
package com.pelvonia.questionnaireview.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvonia.questionnaireview.R;
import com.pelvonia.questionnaireview.questions.adapters.ListQuestionAdapter;

import java.util.ArrayList;

public class SearchBoxDialogFragment extends ListDialogFragment {


    private EditText searchEditText;

    public SearchBoxDialogFragment(Context context, boolean boolCancelOutside, String dialogTitle, ListQuestionAdapter questionAdapter, DialogInterface.OnDismissListener onDismissListener) {
        super(context, boolCancelOutside, dialogTitle, questionAdapter, onDismissListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_box;
    }

    @Override
    protected void initViews() {
        // This layout has no title view, so initTitle is overridden as well; the inherited one
        // would use an unset titleTextView.
        itemList = (ListView) findViewById(R.id.search_list);
        searchEditText = (EditText) findViewById(R.id.search_edittext);
    }

    @Override
    protected void initTitle() {
        if (dialogTitle != null && !dialogTitle.isEmpty()) {
            searchEditText.setHint(dialogTitle);
        }
    }

    @Override
    protected void initList() {
        // Builds the ArrayAdapter over adapterList and sets up tap handling before the search
        // listeners are attached.
        super.initList();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Restores the focusability removed on Done. Returning false lets the normal touch
                // handling run, so the field can take focus again.
                searchEditText.setFocusable(true);
                searchEditText.setFocusableInTouchMode(true);
                return false;
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The list is made visible each time the field gains focus.
                    itemList.setVisibility(View.VISIBLE);
                } else {
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.KEYCODE_BACK))) {
                    // Making the field unfocusable first keeps clearFocus from handing focus
                    // straight back to it. Losing focus then triggers the focus listener, which
                    // hides the keyboard.
                    searchEditText.setFocusable(false);
                    searchEditText.clearFocus();

                    // Returning true consumes the action so the input method does not run its
                    // default handling.
                    handled = true;
                }
                return handled;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every change rebuilds the list from scratch, and the query is trimmed and
                // lowercased so matching ignores case and surrounding spaces. Shown titles keep
                // their original case.
                adapterList.clear();
                if (s.toString().trim().length() > 0) {
                    String str = s.toString().trim().toLowerCase();
                    // sticky answers and prefix matches come first, other matches after them
                    ArrayList<String> startList = new ArrayList<>();
                    ArrayList<String> endList = new ArrayList<>();
                    for (int i = 0; i < questionAdapter.getCount(); i++) {
                        String answerTitle = questionAdapter.getTitle(i);
                        // Sticky answers are kept whatever the query is. Example with answers
                        // apple, orange, watermelon, melon and the query " Mel ": the result is
                        // melon, watermelon; if index 2 is sticky, the result is watermelon,
                        // melon.
                        if (questionAdapter.isSticky(i)) {
                            startList.add(answerTitle);
                        } else {
                            String answerTitleLowerCase = answerTitle.toLowerCase();
                            if (answerTitleLowerCase.startsWith(str)) {
                                startList.add(answerTitle);
                            } else if (answerTitleLowerCase.contains(str)) {
                                endList.add(answerTitle);
                            }
                        }
                    }
                    adapterList.addAll(startList);
                    adapterList.addAll(endList);
                } else {
                    // A blank query refills the whole list in answer order; the clear above keeps
                    // titles from being duplicated.
                    initAdapterArray();
                }
                // Needed because the ArrayAdapter wraps adapterList itself and does not see direct
                // edits.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

}

/*
 * newInstance stores the hint, the items and the two indexes in the argument Bundle, which
 * survives recreation, while the listener is only a field. onCreateView builds the list and one
 * TextWatcher that rebuilds the visible rows from the typed text. A tap maps the row back to its
 * index in the full list, reports it and closes the dialog.
 */
package com.EvmeVan.ui.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.EvmeVan.R;
import com.EvmeVan.ui.schools.recommendationtool.PickerDialogListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A dialog to pick one item of a long list by typing part of it. Items starting with the typed
 * text come first, then items containing it. The listener gets the picked item's index in the
 * full list.
 */
public class SearchBoxDialogFragment extends DialogFragment {

    private static final String HINT = "hint";
    private static final String ITEMS = "items";
    private static final String SELECTED = "selected";
    private static final String STICKY = "sticky";

    // A plain field: a dialog recreated by the system has no listener.
    private PickerDialogListener listener;

    /**
     * @param hint          shown in the empty search box
     * @param selectedIndex the item shown as picked, or -1
     * @param stickyIndex   an item listed first whatever is typed (e.g. "Other"), or -1
     */
    public static SearchBoxDialogFragment newInstance(String hint, ArrayList<String> items, int selectedIndex, int stickyIndex, PickerDialogListener listener) {
        SearchBoxDialogFragment fragment = new SearchBoxDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(HINT, hint);
        arguments.putStringArrayList(ITEMS, items);
        arguments.putInt(SELECTED, selectedIndex);
        arguments.putInt(STICKY, stickyIndex);
        fragment.setArguments(arguments);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is shown embedded rather than as a dialog. The title
        // feature has to be requested before the dialog's content is set, which happens after this
        // method.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.fragment_search_box, container, false);
        final List<String> items = getArguments().getStringArrayList(ITEMS);
        final int sticky = getArguments().getInt(STICKY);
        // Indexes into items of the rows shown, in order.
        final List<Integer> shown = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        // titles and shown stay index-aligned: row n shows items.get(shown.get(n)).
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, titles);
        final ListView list = view.findViewById(R.id.search_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> {
            if (listener != null) {
                // The row position goes through shown, so the listener gets the index in the full
                // list and not the position among the filtered rows.
                listener.onPickerItemSelected(shown.get(position));
            }
            dismiss();
        });

        final TextWatcher filter = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both the text and each item are lowercased in the default locale, so matching
                // ignores case. Empty text matches every item through startsWith.
                String text = s.toString().trim().toLowerCase(Locale.getDefault());
                List<Integer> containing = new ArrayList<>();
                shown.clear();
                // A sticky index outside the list is ignored. A valid one is always listed first,
                // even when it does not match the text.
                if (sticky >= 0 && sticky < items.size()) {
                    shown.add(sticky);
                }
                for (int i = 0; i < items.size(); i++) {
                    // A null item is treated as empty, so it matches only empty text.
                    String item = items.get(i) == null ? "" : items.get(i).toLowerCase(Locale.getDefault());
                    // Example: with items Oxford, Boston, Bolton, Harbour and text "bo", Boston
                    // and Bolton come first in list order, then Harbour, which contains "bo" later
                    // in the word. Oxford is left out.
                    if (i != sticky && item.startsWith(text)) {
                        shown.add(i);
                    } else if (i != sticky && item.contains(text)) {
                        containing.add(i);
                    }
                }
                shown.addAll(containing);
                titles.clear();
                for (int index : shown) {
                    titles.add(items.get(index));
                }
                adapter.notifyDataSetChanged();
                list.clearChoices();
                // The preselected item is checked again at its new row, or left unchecked when the
                // filter hides it; a preselected index of -1 never matches.
                int selected = shown.indexOf(getArguments().getInt(SELECTED));
                if (selected >= 0) {
                    list.setItemChecked(selected, true);
                }
            }
        };
        EditText search = view.findViewById(R.id.search_edittext);
        search.setHint(getArguments().getString(HINT));
        search.addTextChangedListener(filter);
        // Running the filter once by hand fills the list with every item before anything is typed.
        filter.afterTextChanged(search.getText());
        return view;
    }
}

/*
 * Shows one popup record as a dialog with a title, an icon and a vertical list of action buttons,
 * reporting each button tap to a listener as an action type. The popup travels in the fragment
 * arguments and is written back into the saved state, so it survives recreation. The listener is
 * kept only in a field set by newInstance, and the click handler checks it for null before calling
 * it.
 */
package com.EvmeVan.ui.popups;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.Popup;
import com.EvmeVan.db.content.PopupTemplate;
import com.EvmeVan.util.Util;

import java.util.List;

public class PopupDialog extends DialogFragment {
    /**
     * A single key serves both the arguments bundle and the saved-state bundle.
     */
    private static final String EXTRA_POPUP = "popup";

    private Popup popup;
    private PopupDialogListener listener;
    private List<Action> actions;

    protected RecyclerView buttons;
    protected View rootView;
    protected ImageView icon;
    protected TextView title;


    /**
     * The listener goes into a plain field and not into the bundle, so a fragment the system
     * rebuilds with the default constructor has a null listener.
     */
    public static PopupDialog newInstance(Popup popup, PopupDialogListener listener) {
        PopupDialog f = new PopupDialog();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_POPUP, popup);
        f.setArguments(args);
        f.listener = listener;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.popup, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state is read first because onSaveInstanceState writes the popup there, and the
        // arguments are used only on a first creation.
        if (savedInstanceState != null) {
            popup = savedInstanceState.getParcelable(EXTRA_POPUP);
        } else {
            popup = getArguments().getParcelable(EXTRA_POPUP);
        }

        initView(view);
        // The layout manager has to be set before the adapter so the list can lay out its rows.
        buttons.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));

        ActionsAdapter adapter = new ActionsAdapter();
        buttons.setAdapter(adapter);

        PopupTemplate template = popup.template.get();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_POPUP, popup);
    }

    private void initView(View rootView) {
        icon = (ImageView) rootView.findViewById(R.id.icon);
        title = (TextView) rootView.findViewById(R.id.title);
        buttons = (RecyclerView) rootView.findViewById(R.id.buttons);
    }

    /**
     * Caches the Button with id action from each row layout.
     */
    class ButtonViewHolder extends RecyclerView.ViewHolder {
        Button action;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            action = (Button) itemView.findViewById(R.id.action);
        }
    }

    class ActionsAdapter extends RecyclerView.Adapter<ButtonViewHolder> {
        @Override
        public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.actions_view_holder, parent, false);
            return new ButtonViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ButtonViewHolder holder, int position) {
            // The tap listener sits on the whole row, and the action's stored integer type is
            // turned into an Action.ActionType before it is passed on.
            final Action action = actions.get(position);
            holder.action.setText(action.name.getValue());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.actionClicked(Util.getEnumValue(Action.ActionType.class, action.type.getValue().intValue()));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null action list gives zero rows instead of an exception.
            return actions == null ? 0 : actions.size();
        }
    }

    public interface PopupDialogListener {

        void actionClicked(Action.ActionType type);

        void actionDone(Popup popup, Action.ActionType type);
    }
}

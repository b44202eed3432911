/*
 * Shows one row of the real-time school list: a school's name, address and logo, plus one radio
 * button for each of its programs. Taps become itemChanged calls on the listener. DataItem and
 * ProgramDataItem carry the row's data and selection. bind only reads them; apart from the
 * header's clear, changes are left to the listener, which updates the items and rebinds the row.
 */
package com.EvmeVan.ui.schools;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class RealTimeSchoolsViewHolder extends RecyclerView.ViewHolder {

    private RadioGroup programsList;
    private TextView universityName;
    private TextView address;
    private SimpleDraweeView schoolLogo;
    private View header;
    private DataItem dataItem;
    private OnItemChangedListener listener;
    private String selectedValue;
    private Context context;
    private View selectionStrip;
    /**
     * Package-visible so the adapter can override the visibility that bind sets.
     */
    TextView clearButton;

    public RealTimeSchoolsViewHolder(View itemView, OnItemChangedListener listener) {
        super(itemView);
        programsList = (RadioGroup) itemView.findViewById(R.id.programsList);
        universityName = (TextView) itemView.findViewById(R.id.schoolName);
        address = (TextView) itemView.findViewById(R.id.schoolLocation);
        schoolLogo = (SimpleDraweeView) itemView.findViewById(R.id.schoolLogo);
        clearButton = (TextView) itemView.findViewById(R.id.clearButton);
        selectionStrip = itemView.findViewById(R.id.selectionStrip);
        header = itemView.findViewById(R.id.header);
        context = itemView.getContext();
        this.listener = listener;
    }

    public void bind(final DataItem dataItem) {
        universityName.setText(dataItem.name);
        address.setText(dataItem.address);
        // A null logo URL clears the image instead of being parsed.
        schoolLogo.setImageURI(dataItem.logoUrl == null ? null : Uri.parse(dataItem.logoUrl));

        // INVISIBLE rather than GONE keeps the space, so the row does not shift when a program is
        // picked.
        if (dataItem.selectedProgram() == null) {
            clearButton.setVisibility(View.INVISIBLE);
            selectionStrip.setVisibility(View.INVISIBLE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
            selectionStrip.setVisibility(View.VISIBLE);
        }

        // The header acts as a toggle. With nothing selected, it picks the only program of a
        // one-program school and does nothing when there are several. With a selection, it clears
        // it here and reports null, which the listener treats as already cleared.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataItem.selectedProgram() == null) {
                    if (dataItem.programs.size() == 1) {
                        // The position is read at click time, because the holder may have moved
                        // since bind.
                        listener.itemChanged(getAdapterPosition(), dataItem.programs.get(0).id);
                    }
                } else {
                    dataItem.clearSelection();
                    listener.itemChanged(getAdapterPosition(), null);
                }
            }
        });

        // Holders are reused, so the previous item's buttons must be removed before this item's
        // are added.
        programsList.removeAllViews();
        for (ProgramDataItem programDataItem : dataItem.programs) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(context).inflate(R.layout.real_time_radio_button, null, false);
            radioButton.setText(programDataItem.name);
            // The tag carries the program id that a click reports back.
            radioButton.setTag(programDataItem.id);
            // The checked state comes from the model; the listener keeps one program selected per
            // school and rebinds the row.
            radioButton.setChecked(programDataItem.selected);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = (String) v.getTag();
                    listener.itemChanged(getAdapterPosition(), id);
                }
            });
            programsList.addView(radioButton);
        }

    }

    public static class DataItem {
        String logoUrl;
        String name;
        String address;
        List<ProgramDataItem> programs = new ArrayList<>();

        /**
         * Returns the first selected program, or null when none is selected.
         */
        public ProgramDataItem selectedProgram() {
            for (ProgramDataItem item : programs) {
                if (item.selected)
                    return item;
            }
            return null;
        }

        public void clearSelection() {
            for (ProgramDataItem item : programs) {
                item.selected = false;
            }
        }
    }

    public interface OnItemChangedListener {
        void itemChanged(int adapterPosition, String selectedValue);
    }

    public static class ProgramDataItem {
        String id;
        String name;
        boolean selected;
    }
}

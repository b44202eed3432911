/*
 * A bordered, padded flex row showing a program property's title and its HTML-rendered
 * description, for use as a RecyclerView item. ProgramProperty carries the two strings,
 * newViewHolder builds a fresh view inside a holder, and the holder's setProgramProperty copies
 * the strings into the view's text fields.
 */
package com.EvmeVan.ui.schools;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.util.Util;
import com.google.android.flexbox.FlexboxLayout;

public class ProgramPropertyView  extends FlexboxLayout {
    /**
     * Bound to children of the inflated layout in initView; the view holder writes to them
     * directly.
     */
    TextView title;
    TextView description;

    public ProgramPropertyView(@NonNull Context context) {
        super(context);
        // Every constructor ends in init, so views built in code or from XML get the same content
        // and styling.
        init();
    }

    public ProgramPropertyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgramPropertyView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating must come before initView, which looks the text views up among the inflated
        // children.
        inflate(getContext(), R.layout.view_program_property, this);
        initView(this);
        setBackgroundResource(R.drawable.border_bottom);
        // 20 units converted by Util.convertToPixels, used as padding on all four sides.
        int margins = Util.convertToPixels(20);
        setPadding(margins, margins, margins, margins);
        setAlignItems(4); // stretch
        setJustifyContent(3); // space between
        setFlexWrap(1); // wrap
        // Fills the parent's width and grows with wrapped content; set here so a view built in
        // code, as newViewHolder does, already has layout parameters.
        ViewGroup.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.MATCH_PARENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
    }

    private void initView(View rootView) {
        title = (TextView) rootView.findViewById(R.id.title);
        description = (TextView) rootView.findViewById(R.id.description);
    }

    /**
     * Method used to set description of program property.
     * Using Html.fromHtml() here to correctly render HTML tags such as a list <li>
     * @param description text value
     */
    public void setDescription(String description) {
        this.description.setText(Html.fromHtml(description));
    }

    /**
     * Plain holder for one title and description pair.
     */
    static class ProgramProperty {
        String title;
        String description;

        ProgramProperty(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Builds a new view for each holder; the holder's constructor casts its item view back to
     * ProgramPropertyView.
     */
    static ProgramPropertyViewHolder newViewHolder(Context context) {
        ProgramPropertyView programPropertyView = new ProgramPropertyView(context);
        return new ProgramPropertyViewHolder(programPropertyView);
    }

    static class ProgramPropertyViewHolder extends RecyclerView.ViewHolder {
        ProgramPropertyView programPropertyView;


        ProgramPropertyViewHolder(View itemView) {
            super(itemView);
            programPropertyView = (ProgramPropertyView) itemView;
        }

        void setProgramProperty(ProgramProperty programProperty) {
            // The title is set as plain text, while the description goes through setDescription to
            // render HTML.
            programPropertyView.title.setText(programProperty.title);
            programPropertyView.setDescription(programProperty.description);
        }
    }
}

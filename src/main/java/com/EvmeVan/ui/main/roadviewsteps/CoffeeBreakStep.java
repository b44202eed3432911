/*
 * Represents a coffee break on the road map. Its visited and completed state is read from the
 * user's coffee break activity rows, each one checked against its own flag. onCreateView gives the
 * break its own palette for the reached, visited and not-visited states. It also thickens the cube
 * border and uses a fixed title and coffee icon, none of which come from the coffee break data.
 */
package com.EvmeVan.ui.main.roadviewsteps;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.db.content.CoffeeBreak;
import com.EvmeVan.db.user.UserCoffeeBreakActivity;
import com.EvmeVan.util.RoundedRectangle;
import com.EvmeVan.util.Util;

public class CoffeeBreakStep extends SnakeElementStep {
    private CoffeeBreak coffeeBreak;

    /**
     * No shape is passed, so the superclass no-argument constructor supplies the shape.
     */
    public CoffeeBreakStep(CoffeeBreak coffeeBreak) {
        this.coffeeBreak = coffeeBreak;
    }

    @Override
    public void updateIfOpen(boolean withAnimation) {
    }

    public CoffeeBreak getCoffeeBreak() {
        return coffeeBreak;
    }

    @Override
    public boolean isVisited() {
        // True when at least one activity row for this break has is_visited set to TRUE; an empty
        // result means not visited.
        return !UserCoffeeBreakActivity.table.getIds().getBy(
                coffeeBreak, UserCoffeeBreakActivity.properties.is_visited, Boolean.TRUE).isEmpty();
    }

    @Override
    public boolean isCompleted() {
        // This is the same lookup as isVisited, but keyed on is_completed, so the two states are
        // tracked independently.
        return !UserCoffeeBreakActivity.table.getIds()
                .getBy(coffeeBreak, UserCoffeeBreakActivity.properties.is_completed, Boolean.TRUE)
                .isEmpty();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View convertView = super.onCreateView(inflater, container);
        Context context = container.getContext();
        int highlightColor = ContextCompat.getColor(context, R.color.highlight);
        int primaryColor = ContextCompat.getColor(context, R.color.primary);
        // These writes run after super.onCreateView, so they replace the superclass color for each
        // listed part. Reached steps use the highlight color, visited steps use the primary color,
        // and not-visited steps are white with primary icon, title and border.
        stepPartColors[StepPartColor.REACH_STEP_CUBE.ordinal()] = highlightColor;
        stepPartColors[StepPartColor.REACH_STEP_ICON.ordinal()] = Color.WHITE;
        stepPartColors[StepPartColor.REACH_STEP_TITLE.ordinal()] = highlightColor;
        stepPartColors[StepPartColor.VISITED_STEP_BORDER.ordinal()] = highlightColor;
        stepPartColors[StepPartColor.VISITED_STEP_CUBE.ordinal()] = primaryColor;
        stepPartColors[StepPartColor.VISITED_STEP_ICON.ordinal()] = Color.WHITE;
        stepPartColors[StepPartColor.VISITED_STEP_TITLE.ordinal()] = primaryColor;
        stepPartColors[StepPartColor.VISITED_STEP_BORDER.ordinal()] = primaryColor;
        stepPartColors[StepPartColor.NOT_VISITED_STEP_CUBE.ordinal()] = Color.WHITE;
        stepPartColors[StepPartColor.NOT_VISITED_STEP_ICON.ordinal()] = primaryColor;
        stepPartColors[StepPartColor.NOT_VISITED_STEP_TITLE.ordinal()] = primaryColor;
        stepPartColors[StepPartColor.NOT_VISITED_STEP_BORDER.ordinal()] = primaryColor;
        // The cast requires the cube background to be a RoundedRectangle, or it throws a
        // ClassCastException. The border width of 3 is converted to pixels first, so it scales
        // with screen density.
        RoundedRectangle backGround = (RoundedRectangle) contentCube.getBackground();
        backGround.setBorderWidth(Util.convertToPixels(3));

        // The title and icon are fixed resources, so every coffee break looks the same apart from
        // its state.
        titleView.setText(container.getContext().getString(R.string.coffee_break_title));
        iconView.setImageResource(R.drawable.coffee);
        return convertView;
    }
}

/*
 * Represents one action on the road map as a step: its shape and icon depend on the action's type,
 * and its state comes from the user's action activity records. The constructor works out the shape
 * from the type value before the superclass is built. onCreateView then adjusts colors for rounded
 * steps, sets the title and starts the step in its not-completed look.
 */
package com.EvmeVan.ui.main.roadviewsteps;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.user.UserActionActivity;
import com.EvmeVan.util.Util;

import java.util.Arrays;

/**
 * Class representation of action on the road map
 */
public class ActionStep extends SnakeElementStep {
    private Action action;

    public ActionStep(Action action) {
        // getStepShape has to be static because it runs inside the super(...) argument, before
        // this.action is assigned.
        super(getStepShape(action.type.getValue()));
        this.action = action;
    }

    /**
     * The raw int type value is compared against enum ordinals, so it must follow ordinal
     * numbering. GMAC or FinalTest gives DIAMOND, Scholarship gives SQUARE and Certificate gives
     * TRANSPARENT; any other value, including one matching no constant, falls through to
     * ROUNDED_RECTANGLE.
     */
    protected static StepShape getStepShape(int actionType) {
        if (Arrays.asList(Action.ActionType.GMAC.ordinal(), Action.ActionType.FinalTest.ordinal()).contains(actionType)) {
            return StepShape.DIAMOND;
        } else if (actionType == Action.ActionType.Scholarship.ordinal()) {
            return StepShape.SQUARE;
        } else if (actionType == Action.ActionType.Certificate.ordinal()) {
            return StepShape.TRANSPARENT;
        } else {
            return StepShape.ROUNDED_RECTANGLE;
        }
    }

    public Action getAction() {
        return action;
    }

    @Override
    public boolean canPass() {
        // An action step never blocks passage along the road.
        return true;
    }

    @Override
    public void updateIfOpen(boolean withAnimation) {
    }

    @Override
    public boolean isVisited() {
        // This uses the same completion check as isCompleted, so an action counts as visited only
        // once it is completed.
        return UserActionActivity.table.isCompleted(action);
    }

    @Override
    public boolean isCompleted() {
        return UserActionActivity.table.isCompleted(action);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View convertView = super.onCreateView(inflater, container);
        // Runs after the superclass has built the view and only for rounded steps, replacing the
        // not-visited cube and title colors with the primary color.
        if (stepShape == StepShape.ROUNDED_RECTANGLE) {
            int primary = ContextCompat.getColor(container.getContext(), R.color.primary);
            stepPartColors[StepPartColor.NOT_VISITED_STEP_CUBE.ordinal()] = primary;
            stepPartColors[StepPartColor.NOT_VISITED_STEP_TITLE.ordinal()] = primary;
        }
        titleView.setText(action.display_name.getValue());
        // Both calls pass false, so every new view starts in its not-completed look.
        setIconIfCompleted(false);
        updateIfCompleted(false);
        return convertView;
    }

    @Override
    protected void setIconIfCompleted(boolean isCompleted) {
        // The stored int is converted to an enum here. Types not matched below, such as GMAC or
        // FinalTest, leave the icon unchanged.
        Action.ActionType actionType = Util.getEnumValue(Action.ActionType.class, getAction().type.getValue());
        if (actionType == Action.ActionType.AssessmentTest) {
            int iconResId = isCompleted ? R.drawable.initial_test_done : R.drawable.initial_test;
            this.iconView.setImageResource(iconResId);
        } else if (actionType == Action.ActionType.Scholarship) {
            int iconResId = isCompleted ? R.drawable.scholarship_check_snake : R.drawable.scholarship_snake;
            this.iconView.setImageResource(iconResId);
        } else if (actionType == Action.ActionType.Certificate) {
            // The certificate keeps a single icon whether or not it is completed.
            this.iconView.setImageResource(R.drawable.ic_certificate);
        }
    }

}

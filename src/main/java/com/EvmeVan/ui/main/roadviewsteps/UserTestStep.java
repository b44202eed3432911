/*
 * Represents a test action whose date the user enters. The step is visited once the UserTest for
 * its action has a test date. isVisited loads that UserTest into a field, and setVisitedIcon later
 * reads the field to show the date. When the step becomes visited but is not completed, it shows a
 * date flag, flipping the view first when animation is requested. setIconIfCompleted overrides the
 * ActionStep icons with a done icon or a GMAC or generic test icon.
 */
package com.EvmeVan.ui.main.roadviewsteps;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.util.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UserTestStep extends ActionStep {
    /**
     * This is null until isVisited runs, and setVisitedIcon relies on it having been loaded.
     */
    private UserTest userTest;

    public UserTestStep(Action action) {
        super(action);
    }

    @Override
    public boolean isVisited() {
        // Each call reloads the test for this action, so a date saved elsewhere is picked up on
        // the next check.
        userTest = UserTest.table.getBy(getAction());
        // A null or empty date counts as not visited.
        return !TextUtils.isEmpty(userTest.testDate.getValue());
    }

    @Override
    protected void setIconIfCompleted(boolean isCompleted) {
        Action.ActionType actionType = Util.getEnumValue(Action.ActionType.class, getAction().type.getValue());
        // This reads the inherited isVisited field, not the method. A visited, uncompleted step is
        // skipped, so the date flag and text set by setVisitedIcon stay as they are.
        if (isCompleted) {
            iconView.setImageResource(R.drawable.ic_score_done);
            contentText.setVisibility(View.GONE);
        } else if (!isVisited) {
            // GMAC actions get their own icon; every other test type shares the generic one.
            int iconResId = actionType == Action.ActionType.GMAC ? R.drawable.ic_gmac : R.drawable.ic_test;
            iconView.setImageResource(iconResId);
            contentText.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateIfVisited(boolean isVisited, boolean withAnimation) {
        // The date flag applies only to visited steps that are not completed, because completed
        // steps show the done icon instead.
        if (isVisited && !isCompleted) {
            // The flip plays only on the first change to visited with animation on. From 270
            // degrees onward, each frame calls setVisitedIcon.
            if (!this.isVisited && withAnimation) {
                PointF pivot = new PointF();
                getPivot(pivot);
                getView().setPivotX(pivot.x);
                getView().setPivotY(pivot.y);

                ValueAnimator animation = ValueAnimator.ofObject(new IntEvaluator(), 0, 360);
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (int) animation.getAnimatedValue();
                        getView().setRotationY(value);
                        if (value >= 270) { // switch images when figure reach angle of 270 degrees
                            setVisitedIcon();
                        }
                    }
                });

                animation.setDuration(600);
                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                animation.start();
            } else {
                setVisitedIcon();
            }
        }

        // The superclass is called last, after the checks above have read this.isVisited as it
        // stood before this call.
        super.updateIfVisited(isVisited, withAnimation);
    }

    public void setVisitedIcon() {
        iconView.setImageResource(R.drawable.ic_date_flag);
        contentText.setVisibility(View.VISIBLE);
        // The pattern gives the month abbreviation and day, a comma, then the year. Replacing the
        // comma with a newline puts the year on a second line inside the step.
        String date = new SimpleDateFormat("MMM d,yyyy", Locale.US).format(
                Util.parseDate(userTest.testDate.getValue(), true));
        contentText.setText(date.replace(",", "\n"));
    }

}

package com.quaroren;

import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * A RoadStep representing a point on a RoadView path.
 */
public abstract class RoadStep {

    protected static final int DURATION = 300;

    private View stepView;

    private OnClickListener<RoadStep> clickAnimation = new OnClickListener<RoadStep>() {
        @Override
        public void onClick(RoadStep roadStep) {
            // 300 / 6 = 50 ms per phase; offsets 0, 50 and 100 ms make the whole bounce last 150
            // ms.
            final int halfDuration = DURATION / 6;
            getPivot(pivot);
            AnimationSet animationSet = new AnimationSet(true);

            ScaleAnimation one = new ScaleAnimation(1, 0.9f, 1, 0.9f, pivot.x, pivot.y);
            one.setDuration(halfDuration);
            animationSet.addAnimation(one);

            ScaleAnimation two = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f, pivot.x, pivot.y);
            two.setDuration(halfDuration);
            two.setStartOffset(halfDuration);
            animationSet.addAnimation(two);

            ScaleAnimation three = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, pivot.x, pivot.y);
            three.setDuration(halfDuration);
            three.setStartOffset(halfDuration * 2);
            animationSet.addAnimation(three);

            animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
            getView().startAnimation(animationSet);
        }
    };

    /**
     * Shared by every animation on this step, so none of them allocates a new point.
     */
    private PointF pivot = new PointF();

    /**
     * The click listeners for this step.
     */
    private List<OnClickListener> clickListeners = new ArrayList<>();

    public RoadStep() {
        // Field initializers have already run, so clickAnimation is set and stays first in the
        // list; clearClickListeners puts it back there.
        clickListeners.add(clickAnimation);
    }

    /**
     * @return the view.
     */
    public View getView() {
        return stepView;
    }

    /**
     * Must be called before any animation, click or getPivot, since they all read this view
     * directly.
     */
    protected final void setView(View view) {
        this.stepView = view;
    }

    /**
     * Adds a click listener at the end of the RoadStep's list
     *
     * @param listener the listener to be added.
     */
    public void addOnClickListener(OnClickListener listener) {
        clickListeners.add(listener);
    }

    /**
     * Removes a click listener from the RoadStep's list.
     *
     * @param listener the listener to be removed.
     */
    public void removeClickListener(OnClickListener listener) {
        // Removes only the first match; an unregistered listener leaves the list unchanged.
        clickListeners.remove(listener);
    }

    /**
     * Resets the click listener to the default ones.
     */
    public void clearClickListeners() {
        clickListeners.clear();
        clickListeners.add(clickAnimation);
    }

    /**
     * @return the view used for this step.
     */
    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup parent);

    /**
     * Called each time the reachedStep changes.
     */
    protected abstract void onReachStepChanged(int currentPosition, int oldCurrentPosition, int newCurrentPosition);


    protected void getPivot(PointF outPivot) {
        // Integer halves of the measured size: 101 px wide gives 50. Before measurement both are
        // 0, so scaling pivots on the top-left corner.
        outPivot.set(stepView.getMeasuredWidth() / 2, stepView.getMeasuredHeight() / 2);
    }

    /**
     * Called when a new RoadStep is added to a RoadView. It's used to play
     * the adding animation.
     */
    protected void onAdd() {
        getPivot(pivot);
        AnimationSet animationSet = new AnimationSet(true);

        ScaleAnimation bigger = new ScaleAnimation(0, 1.1f, 0, 1.1f, pivot.x, pivot.y);
        bigger.setDuration(DURATION);
        animationSet.addAnimation(bigger);

        // 0.909090909 is 1/1.1 and undoes the 1.1 overshoot; it starts at 300 ms and runs 150 ms.
        ScaleAnimation smaller = new ScaleAnimation(1, 0.909090909f, 1, 0.909090909f, pivot.x, pivot.y);
        smaller.setDuration(DURATION / 2);
        smaller.setStartOffset(DURATION);
        animationSet.addAnimation(smaller);

        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        getView().startAnimation(animationSet);
    }

    /**
     * Called when a new RoadStep is removed to a RoadView. It's used to play
     * the removing animation
     */
    protected void onRemove() {
        getPivot(pivot);
        ScaleAnimation saGoSmall = new ScaleAnimation(1, 0, 1, 0, pivot.x, pivot.y);
        saGoSmall.setDuration(DURATION);
        saGoSmall.setInterpolator(new AccelerateDecelerateInterpolator());
        View view = getView();
        // startAnimation replaces any animation still running on the view.
        view.startAnimation(saGoSmall);
    }

    protected void onMove(float fromX, float toX, float fromY, float toY) {
        View view = getView();
        TranslateAnimation translate = new TranslateAnimation(fromX, toX, fromY, toY);
        translate.setDuration(DURATION);
        translate.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(translate);
    }

    /**
     * Triggers all the click listeners for this step.
     */
    protected final void onClick() {
        // Listeners run in insertion order; adding or removing one from inside onClick makes this
        // loop throw ConcurrentModificationException.
        for (OnClickListener listener : clickListeners) {
            listener.onClick(this);
        }
    }

    public interface OnClickListener<T extends RoadStep> {
        void onClick(T roadStep);
    }

}

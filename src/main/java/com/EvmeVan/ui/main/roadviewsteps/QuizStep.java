/*
 * Represents a quiz on the road map, always drawn as a diamond. Visited and completed come from
 * the user's quiz activity rows, and open comes from UserProgress. updateIfCompleted decides the
 * icon. When a quiz first becomes completed and animation is requested, it flips the view around
 * its Y axis and swaps in the check icon part way through. Otherwise it sets the plain or check
 * icon at once.
 */
package com.EvmeVan.ui.main.roadviewsteps;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Quiz;
import com.EvmeVan.db.user.UserQuizActivity;
import com.EvmeVan.user.UserProgress;

public class QuizStep extends SnakeElementStep {
    private Quiz quiz;

    public QuizStep(Quiz quiz) {
        // The shape is fixed, so a quiz step never depends on its data for its outline.
        super(StepShape.DIAMOND);
        this.quiz = quiz;
    }

    public Quiz getQuiz() {
        return quiz;
    }

    @Override
    public boolean isVisited() {
        return !UserQuizActivity.table.getIds().getBy(
                quiz, UserQuizActivity.properties.is_visited, Boolean.TRUE).isEmpty();
    }

    @Override
    public boolean isCompleted() {
        return !UserQuizActivity.table.getIds()
                .getBy(quiz, UserQuizActivity.properties.is_completed, Boolean.TRUE)
                .isEmpty();
    }

    @Override
    public boolean isOpened() {
        return UserProgress.getInstance().isOpen(quiz);
    }

    @Override
    public void updateIfCompleted(boolean isCompleted, boolean withAnimation) {
        // The flip plays only on the change from not completed to completed with animation on.
        // Here this.isCompleted is the inherited state from the previous call. Any other call,
        // such as redrawing an already completed quiz, sets the icon without animating.
        if (withAnimation && isCompleted && !this.isCompleted) {
            PointF pivot = new PointF();
            // getPivot fills in the point that the view rotates around.
            getPivot(pivot);
            getView().setPivotX(pivot.x);
            getView().setPivotY(pivot.y);

            // The value goes from 0 to 360 degrees over 600 ms, with easing at both ends.
            ValueAnimator animation = ValueAnimator.ofObject(new IntEvaluator(), 0, 360);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    getView().setRotationY(value);
                    // Every frame at or past 270 sets the check icon again, so the swap still
                    // happens if no frame lands exactly on 270.
                    if (value >= 270) { // switch images when figure reach angle of 270 degrees
                        iconView.setImageResource(R.drawable.quiz_check);
                    }
                }
            });

            animation.setDuration(600);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.start();
        } else {
            iconView.setImageResource(isCompleted ? R.drawable.quiz_check : R.drawable.quiz);
        }
        // The new state is recorded at once, even while the animation is still running, so a
        // repeated call will not start a second flip.
        this.isCompleted = isCompleted;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View convertView = super.onCreateView(inflater, container);

        // The title is the same fixed string for every quiz.
        titleView.setText(container.getContext().getString(R.string.quiz));

        return convertView;
    }
}

package com.EvmeVan.ui.onboarding.valuepages;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.EvmeVan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * First value page: a 2x2 grid of rounded squares, each with a feature image, that pop in one
 * after another. The activity flies the image of square 2 (the test) to the second page, so the
 * drawables are drawn here directly and their bounds are in this view's coordinates.
 */
public class ValuePage1 extends FrameLayout implements ValuePage {
    private static final int SQUARE_ANIMATION_DURATION = 400;
    private static final int SQUARE_ANIMATION_DELAY = 150;
    private static final int SQUARE_RADIUS = 12;
    private static final int[] SQUARE_COLORS = {R.color.light_blue, R.color.green, R.color.highlight, R.color.light_orange};
    private static final int[] SQUARE_IMAGES = {R.drawable.book, R.drawable.quiz, R.drawable.ic_test, R.drawable.ic_target_score};

    private Drawable[] squareDrawables = new Drawable[SQUARE_COLORS.length];
    private Drawable[] squareImageDrawables = new Drawable[SQUARE_IMAGES.length];
    private float[] scales = new float[SQUARE_COLORS.length];
    private List<ValueAnimator> animators = new ArrayList<>();

    public ValuePage1(@NonNull Context context) {
        super(context);
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SQUARE_RADIUS, context.getResources().getDisplayMetrics());
        for (int i = 0; i < squareDrawables.length; i++) {
            GradientDrawable square = new GradientDrawable();
            square.setColor(ContextCompat.getColor(context, SQUARE_COLORS[i]));
            square.setCornerRadius(radius);
            squareDrawables[i] = square;
            // Mutated, because the activity changes the alpha of these drawables while dragging.
            squareImageDrawables[i] = ContextCompat.getDrawable(context, SQUARE_IMAGES[i]).mutate();
        }
        // A FrameLayout skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
    }

    public Drawable[] getSquareDrawables() {
        return squareDrawables;
    }

    public Drawable[] getSquareImageDrawables() {
        return squareImageDrawables;
    }

    @Override
    public void startAnimation() {
        clearAnimation();
        for (int i = 0; i < scales.length; i++) {
            final int index = i;
            // Each square grows from nothing, slightly overshooting, 150 ms after the previous one.
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(SQUARE_ANIMATION_DURATION);
            animator.setStartDelay(i * SQUARE_ANIMATION_DELAY);
            animator.setInterpolator(new OvershootInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index] = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animators.add(animator);
            animator.start();
        }
    }

    @Override
    public void clearAnimation() {
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }
        animators = new ArrayList<>();
        // Squares stay hidden until startAnimation pops them in again.
        for (int i = 0; i < scales.length; i++) {
            scales[i] = 0;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Two columns of squares, each a third of the shorter side, with a sixth of it between
        // them, centred in the page. An image fills the middle half of its square.
        int size = Math.min(w, h) / 3;
        int space = size / 6;
        int left = (w - 2 * size - space) / 2;
        int top = (h - 2 * size - space) / 2;
        for (int i = 0; i < squareDrawables.length; i++) {
            int x = left + (i % 2) * (size + space);
            int y = top + (i / 2) * (size + space);
            squareDrawables[i].setBounds(x, y, x + size, y + size);
            squareImageDrawables[i].setBounds(x + size / 4, y + size / 4, x + size * 3 / 4, y + size * 3 / 4);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < squareDrawables.length; i++) {
            canvas.save();
            canvas.scale(scales[i], scales[i], squareDrawables[i].getBounds().exactCenterX(), squareDrawables[i].getBounds().exactCenterY());
            squareDrawables[i].draw(canvas);
            squareImageDrawables[i].draw(canvas);
            canvas.restore();
        }
    }
}

package com.EvmeVan.ui.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.EvmeVan.R;

/**
 * progress bar view with split lines on it.
 */
public class SplitProgressBar extends FrameLayout {

    /**
     * Number of equal segments; NUM_SPLIT - 1 = 19 divider lines are drawn.
     */
    private final int NUM_SPLIT = 20;

    private LinearLayout progressView;
    private SplitLinesView splitLinesView;

    /**
     * Used only to shift and rescale the input; setProgressWithAnimation expects a percentage from
     * 0 to 100.
     */
    private int minValue = 0;
    private int maxValue = 100;
    private boolean isSplitBar = false;

    public SplitProgressBar(Context context) {
        super(context);
        initProgressBar(context);
    }

    public SplitProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initProgressBar(context);
    }

    public SplitProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initProgressBar(context);
    }

    /**
     * update progress without animation
     *
     * @param progress progress that set view progress
     */
    public void setProgress(int progress) {
        setProgress(progress, 0);
    }

    /**
     * update progress with animation
     *
     * @param progress progress that set view to progress
     * @param duration duration of animation
     */
    public void setProgress(int progress, int duration) {
        // Without split mode the shifted value is divided by the range to give the percentage.
        progress = progress - minValue;
        if (isSplitBar) {
            // Snaps to the nearest segment. With min 0 and max 100 the segment is 5: 12 leaves 2
            // (0.4 of a segment) and gives 10; 13 leaves 3 (0.6) and gives 15.
            float progressPart = (float) (maxValue - minValue) / NUM_SPLIT;
            float lastPart = progress % progressPart;
            float newProgress = progress - lastPart;
            // Any positive progress below one segment still shows one segment, so 2 becomes 5.
            // Zero stays 0.
            if (lastPart / progressPart >= 0.5 || (newProgress < progressPart && progress > 0)) {
                newProgress += progressPart;
            }
            // Converts the snapped value to a percentage. With min 200, max 800 and input 500: 300
            // is exactly 10 segments of 30, giving 50.
            progress = (int) (newProgress * 100 / (maxValue - minValue));
        } else {
            progress = (int) ((float) progress * 100 / (maxValue - minValue));
        }

        setProgressWithAnimation(progress, duration);
    }

    /**
     * The lines view is added after progressView, so it draws on top. Calling this with true while
     * the view is already attached makes addView throw, because the child already has a parent.
     */
    public void setIsSplitBar(boolean isSplitBar) {
        this.isSplitBar = isSplitBar;
        if (isSplitBar) {
            addView(splitLinesView);
        } else {
            removeView(splitLinesView);
        }
    }

    /**
     * change progress color
     *
     * @param color color that will set to progress view
     */
    public void setProgressColor(int color) {
        progressView.setBackgroundColor(color);
    }

    /**
     * change progress drawable
     *
     * @param drawable drawable that will set to progress view
     */
    public void setProgressDrawable(Drawable drawable) {
        progressView.setBackground(drawable);
    }

    /**
     * set minimum value of progress
     *
     * @param minValue min value of progress
     */
    public void setMin(int minValue) {
        // Does not redraw; set min and max before calling setProgress.
        this.minValue = minValue;
    }

    /**
     * set maximum value of progress
     *
     * @param maxValue max value of progress
     */
    public void setMax(int maxValue) {
        // Does not redraw; set min and max before calling setProgress.
        this.maxValue = maxValue;
    }

    /**
     * change split lines color
     *
     * @param color color that color split lines view
     */
    public void setSplitLinesColor(int color) {
        splitLinesView.setLinesColor(color);
    }

    /**
     * change split lines color by default animation duration
     *
     * @param colorFrom color that will animated from
     * @param colorTo   color that will animated to
     */
    public void setSplitLinesColor(int colorFrom, int colorTo) {
        setSplitLinesColor(colorFrom, colorTo, 300);
    }

    /**
     * change split lines color
     *
     * @param colorFrom color that will animated from
     * @param colorTo   color that will animated to
     * @param duration  color animation duration
     */
    public void setSplitLinesColor(int colorFrom, int colorTo, int duration) {
        // Each animation frame goes through the single-colour setter. The default duration is 300
        // ms.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                setSplitLinesColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.setDuration(duration);
        colorAnimation.start();
    }

    /**
     * change progress color by default animation duration
     *
     * @param colorFrom color that will animated from
     * @param colorTo   color that will animated to
     */
    public void setProgressColor(int colorFrom, int colorTo) {
        setProgressColor(colorFrom, colorTo, 300);
    }

    /**
     * change progress color
     *
     * @param colorFrom color that will animated from
     * @param colorTo   color that will animated to
     * @param duration  color animation duration
     */
    public void setProgressColor(int colorFrom, int colorTo, int duration) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                setProgressColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.setDuration(duration);
        colorAnimation.start();
    }

    /**
     * init views that will used in progress bar
     *
     * @param context current context
     */
    private void initProgressBar(Context context) {
        progressView = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        progressView.setLayoutParams(params);
        progressView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.highlight2));
        // A scaleX of 0 with the pivot at x 0 means an empty bar that fills from the left edge.
        // The fill fraction is percentage / 100.
        progressView.setScaleX(0);
        progressView.setPivotX(0);
        addView(progressView);

        splitLinesView = new SplitLinesView(context);
        splitLinesView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A non-null background clears LinearLayout's will-not-draw state; without it, onDraw
        // would never run and no lines would appear.
        splitLinesView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * change progress with animation
     *
     * @param progress progress that set view to progress
     * @param duration duration of animation
     */
    private void setProgressWithAnimation(final int progress, final int duration) {

        // The width is 0 before the first layout pass, so the update waits for one. The listener
        // removes itself after a single run.
        if (progressView.getWidth() == 0) {
            ViewTreeObserver vto = progressView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setProgressWithAnimation(progress, duration);
                    progressView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {

            if (duration > 0) {
                // Animates from the current fill to the target; the vertical scale stays at 1.
                ScaleAnimation animation = new ScaleAnimation(progressView.getScaleX(),
                        ((float) progress) / 100, 1, 1);
                animation.setDuration(duration);
                animation.setFillAfter(true);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        progressView.clearAnimation();
                        progressView.setScaleX(((float) progress) / 100);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                progressView.startAnimation(animation);
                // The animation's scale is applied on top of the view's own scaleX, so the base is
                // set to 1 while it runs. onAnimationEnd then stores the final fraction in scaleX.
                progressView.setScaleX(1);
            } else {
                progressView.setScaleX(((float) progress) / 100);
            }
        }
    }

    /**
     * view that draw lines on it with NUM_SPLIT space
     */
    private class SplitLinesView extends LinearLayout {

        private int splitLineColor = Color.WHITE;

        public SplitLinesView(Context context) {
            super(context);
        }

        public SplitLinesView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SplitLinesView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        @SuppressLint("DrawAllocation")
        protected synchronized void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Width 400 gives a space of 20, so lines fall at x = 20, 40, … 380.
            float space = (float) getWidth() / NUM_SPLIT;
            float currentX = space;
            Paint paint = new Paint();
            paint.setColor(splitLineColor);
            // Line width is 1.5 dp converted to pixels for the current screen density.
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1.5f, getResources().getDisplayMetrics());
            paint.setStrokeWidth(pixels);

            // Four floats per line (x0, y0, x1, y1), each a vertical stroke from top to bottom.
            float[] points = new float[4 * (NUM_SPLIT - 1)];
            for (int i = 0; i < (NUM_SPLIT - 1); i++) {
                points[(i * 4) + 2] = currentX;
                points[i * 4] = currentX;
                points[(i * 4) + 1] = 0;
                points[(i * 4) + 3] = getHeight();
                currentX += space;
            }
            canvas.drawLines(points, 0, points.length, paint);
        }

        public void setLinesColor(int color) {
            splitLineColor = color;
            // postInvalidate requests onDraw and can be called from any thread.
            postInvalidate();
        }
    }
}

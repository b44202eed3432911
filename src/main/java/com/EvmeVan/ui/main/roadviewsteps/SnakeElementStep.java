/*
 * Draws one step of a step road as an inflated view: a content cube with an icon, a title, a lock
 * overlay and a check mark. Each step paints itself in one of three color sets (reach, visited,
 * not visited), kept in a shared color table filled when the view is created. The three update
 * methods compare a requested state with the last one applied and either repaint at once or play
 * an animation. onReachStepChanged restyles a step when the reach position moves, building color,
 * corner and scale animators from the factory methods at the bottom and playing them together.
 * Shape-specific colors and layout are applied in onCreateView, after the base colors and before
 * the first state update.
 */
package com.EvmeVan.ui.main.roadviewsteps;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.util.RoundedRectangle;
import com.EvmeVan.util.Util;
import com.quaroren.RoadStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SnakeElementStep extends RoadStep {

    /**
     * Duration in milliseconds given to each AnimatorSet here; AnimatorSet.setDuration overrides
     * the durations of all its child animators, so the color, corner and scale animators all run
     * for this long.
     */
    protected static final int CHANGE_STATUS_DURATION = 1000;

    protected ImageView iconView;
    protected ImageView lockIcon;
    protected ImageView checkMarkIcon;
    protected TextView titleView;
    protected RelativeLayout contentCube;
    protected TextView contentText;
    /**
     * Color table indexed by StepPartColor ordinal and sized to the number of constants, so every
     * lookup is in range; it is filled in onCreateView, and entries it never assigns stay 0.
     */
    protected int[] stepPartColors;

    /**
     * Roundness passed to RoundedRectangle.setRounded for the reach step; the corner animator
     * moves between this value and SQUARE_ROUNDED.
     */
    protected float CIRCLE_ROUNDED = 1.0f;
    /**
     * Roundness for steps that are not the reach step; the constructor raises it to 0.2 for
     * DIAMOND.
     */
    protected float SQUARE_ROUNDED = 0.1f;

    /**
     * Last state applied to the views, compared with the requested state so that an animation
     * plays only on a real change.
     */
    protected boolean isOpen;
    protected boolean isVisited;
    protected boolean isCompleted;

    protected StepShape stepShape;

    public enum StepShape {
        ROUNDED_RECTANGLE, DIAMOND, SQUARE, TRANSPARENT
    }

    /**
     * A DIAMOND step gets a larger square roundness before any drawable is built. The color array
     * is allocated here, not in onCreateView, so it exists before the view is created.
     */
    public SnakeElementStep(StepShape stepShape) {
        this.stepShape = stepShape;
        if (stepShape == StepShape.DIAMOND) {
            SQUARE_ROUNDED = 0.2f;
        }
        stepPartColors = new int[StepPartColor.values().length];
    }

    public SnakeElementStep() {
        this(StepShape.ROUNDED_RECTANGLE);
    }

    /**
     * Each constant indexes stepPartColors; the prefix names the state and the suffix names the
     * part (cube fill, cube border, title text, icon tint) that takes the color.
     */
    protected enum StepPartColor {
        REACH_STEP_CUBE,
        REACH_STEP_BORDER,
        REACH_STEP_TITLE,
        REACH_STEP_ICON,
        VISITED_STEP_CUBE,
        VISITED_STEP_BORDER,
        VISITED_STEP_TITLE,
        VISITED_STEP_ICON,
        NOT_VISITED_STEP_CUBE,
        NOT_VISITED_STEP_BORDER,
        NOT_VISITED_STEP_TITLE,
        NOT_VISITED_STEP_ICON
    }

    /**
     * Base state source read by the one-argument update methods; each of these three returns true.
     */
    public boolean isCompleted() {
        return true;
    }

    public boolean isVisited() {
        return true;
    }

    public boolean isOpened() {
        return true;
    }

    /**
     * A step can be passed exactly when isVisited() reports true.
     */
    public boolean canPass() {
        return isVisited();
    }


    /**
     * The three one-argument overloads read the current state from the matching query method and
     * forward it with the animation flag.
     */
    public void updateIfCompleted(boolean withAnimation) {
        updateIfCompleted(isCompleted(), withAnimation);
    }

    public void updateIfVisited(boolean withAnimation) {
        updateIfVisited(isVisited(), withAnimation);
    }

    public void updateIfOpen(boolean withAnimation) {
        updateIfOpen(isOpened(), withAnimation);
    }

    public void updateIfCompleted(boolean isCompleted, boolean withAnimation) {
        // The flip plays only when asked for, when the step becomes completed, and when it was not
        // completed before; all other cases set the check mark at once.
        if (withAnimation && isCompleted && this.isCompleted != isCompleted) {
            // Hidden first so the check mark appears only partway through the flip.
            checkMarkIcon.setVisibility(View.INVISIBLE);

            PointF pivot = new PointF();
            // Rotation pivots on the center of the content cube from getPivot, so the view must
            // already be measured.
            getPivot(pivot);
            getView().setPivotX(pivot.x);
            getView().setPivotY(pivot.y);

            ValueAnimator animator = ValueAnimator.ofObject(new IntEvaluator(), 0, 360);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int current = (int) animator.getAnimatedValue();
                    // Rotates around the vertical axis through a full turn, 0 to 360 degrees over
                    // 600 ms.
                    getView().setRotationY(current);

                    // At 270 degrees the view is edge-on, so the check mark appears while the face
                    // cannot be seen; later frames repeat the same visibility call.
                    if (current >= 270) {
                        setIconIfCompleted(true);
                    }
                }
            });
            animator.setDuration(600);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        } else {
            setIconIfCompleted(isCompleted);
        }

        // The new state is stored at once, even while the flip is still running.
        this.isCompleted = isCompleted;
    }

    protected void setIconIfCompleted(boolean isCompleted) {
        checkMarkIcon.setVisibility(isCompleted ? View.VISIBLE : View.GONE);
    }

    public void updateIfOpen(boolean isOpen, boolean withAnimation) {
        // The unlock animation plays only when the step changes from locked to open and animation
        // is requested; otherwise the lock is just hidden or shown.
        if (withAnimation && isOpen && this.isOpen != isOpen) {
            // Pivot in the lock icon's own coordinates, its center; the halving is integer
            // division, so a 25 px width gives 12.
            final float pivotX = lockIcon.getWidth() / 2;
            final float pivotY = lockIcon.getHeight() / 2;
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.25f, 1f, 1.25f, pivotX, pivotY);
            // Stage one waits 300 ms, then grows the lock to 125 % over 150 ms; fill-after keeps
            // it at that size for stage two.
            scaleAnimation.setStartOffset(300);
            scaleAnimation.setDuration(150);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setInterpolator(new DecelerateInterpolator());
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Stage two starts from the 1.25 size kept by stage one, waits 500 ms and
                    // shrinks the lock to nothing over 300 ms.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.25f, 0f, 1.25f, 0f, pivotX, pivotY);
                    scaleAnimation.setDuration(300);
                    scaleAnimation.setStartOffset(500);
                    scaleAnimation.setInterpolator(new AccelerateInterpolator());
                    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Once the lock has shrunk away it is removed from layout, the same
                            // end state as the instant branch.
                            lockIcon.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    lockIcon.startAnimation(scaleAnimation);
                    // The cast needs the lock icon's image to be an AnimationDrawable; its frames
                    // play while the lock shrinks.
                    AnimationDrawable animationDrawable = (AnimationDrawable) lockIcon.getDrawable();
                    animationDrawable.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            lockIcon.startAnimation(scaleAnimation);
        } else {
            lockIcon.setVisibility(isOpen ? View.GONE : View.VISIBLE);
        }

        this.isOpen = isOpen;
    }

    public void updateIfVisited(boolean isVisited, boolean withAnimation) {
        // Nothing happens when the state is unchanged, so calling this repeatedly with the same
        // value is cheap.
        if (this.isVisited != isVisited) {

            if (withAnimation) {
                List<Animator> animators = new ArrayList<>();
                // Passing isVisited as reverse makes the colors run from not visited to visited
                // when the step becomes visited, and the other way when it stops being visited.
                animators.addAll(createPassToNotPassAnimators(isVisited));
                // Each scale animator resets the view pivot to the cube center and pulses the
                // whole step while the colors change.
                animators.add(createScaleAnimator());
                animators.add(createScaleAnimator());
                AnimatorSet set = new AnimatorSet();
                set.setDuration(CHANGE_STATUS_DURATION);
                set.setInterpolator(new AccelerateDecelerateInterpolator());
                set.playTogether(animators);
                set.start();
            } else {
                // The instant path needs the cube background to be a RoundedRectangle and the lock
                // background a GradientDrawable, both set in onCreateView.
                RoundedRectangle iconDrawable = (RoundedRectangle) contentCube.getBackground();
                GradientDrawable lockIconDrawable = (GradientDrawable) lockIcon.getBackground();
                if (isVisited) {
                    iconDrawable.setColor(stepPartColors[StepPartColor.VISITED_STEP_CUBE.ordinal()]);
                    iconDrawable.setBorderColor(stepPartColors[StepPartColor.VISITED_STEP_BORDER.ordinal()]);
                    titleView.setTextColor(stepPartColors[StepPartColor.VISITED_STEP_TITLE.ordinal()]);
                    // The lock background is painted with the cube color so the lock matches the
                    // cube it sits on.
                    lockIconDrawable.setColor(stepPartColors[StepPartColor.VISITED_STEP_CUBE.ordinal()]);
                    iconView.setColorFilter(stepPartColors[StepPartColor.VISITED_STEP_ICON.ordinal()]);
                } else {
                    iconDrawable.setColor(stepPartColors[StepPartColor.NOT_VISITED_STEP_CUBE.ordinal()]);
                    iconDrawable.setBorderColor(stepPartColors[StepPartColor.NOT_VISITED_STEP_BORDER.ordinal()]);
                    titleView.setTextColor(stepPartColors[StepPartColor.NOT_VISITED_STEP_TITLE.ordinal()]);
                    lockIconDrawable.setColor(stepPartColors[StepPartColor.NOT_VISITED_STEP_CUBE.ordinal()]);
                    iconView.setColorFilter(stepPartColors[StepPartColor.NOT_VISITED_STEP_ICON.ordinal()]);
                }
            }

            this.isVisited = isVisited;
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        // The base palette is filled first, for all shapes; the shape branches below then override
        // some entries, so this order matters.
        Context context = parent.getContext();
        int reachColor = ContextCompat.getColor(context, R.color.highlight);
        int primary = ContextCompat.getColor(context, R.color.primary);
        int notPassColor = ContextCompat.getColor(context, R.color.lighter_gray);
        int green = ContextCompat.getColor(context, R.color.mastered);
        int red = ContextCompat.getColor(context, R.color.snake_red);

        stepPartColors[StepPartColor.REACH_STEP_CUBE.ordinal()] = reachColor;
        stepPartColors[StepPartColor.REACH_STEP_ICON.ordinal()] = Color.WHITE;
        stepPartColors[StepPartColor.REACH_STEP_TITLE.ordinal()] = reachColor;

        stepPartColors[StepPartColor.VISITED_STEP_CUBE.ordinal()] = primary;
        stepPartColors[StepPartColor.VISITED_STEP_ICON.ordinal()] = Color.WHITE;
        stepPartColors[StepPartColor.VISITED_STEP_TITLE.ordinal()] = primary;


        stepPartColors[StepPartColor.NOT_VISITED_STEP_CUBE.ordinal()] = notPassColor;
        stepPartColors[StepPartColor.NOT_VISITED_STEP_ICON.ordinal()] = Color.WHITE;
        stepPartColors[StepPartColor.NOT_VISITED_STEP_TITLE.ordinal()] = notPassColor;

        // Passing the parent with attachToRoot false returns the step view unattached but with
        // layout params from the parent, which the DIAMOND branch reads.
        View stepView = inflater.inflate(R.layout.regular_step_view, parent, false);

        titleView = (TextView) stepView.findViewById(R.id.step_title);
        iconView = (ImageView) stepView.findViewById(R.id.step_icon);
        lockIcon = (ImageView) stepView.findViewById(R.id.lock_icon);
        checkMarkIcon = (ImageView) stepView.findViewById(R.id.check_mark);
        contentCube = (RelativeLayout) stepView.findViewById(R.id.content_cube);
        contentText = (TextView) contentCube.findViewById(R.id.content_text);

        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.regular_step_drawable, null);
        if (drawable != null) {
            drawable = drawable.mutate();
            contentCube.setBackground(drawable);
        }

        // The cube background ends up as a RoundedRectangle; the casts in the update and animator
        // methods depend on it.
        contentCube.setBackground(new RoundedRectangle(SQUARE_ROUNDED, notPassColor));
        drawable = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.lock_circle_shape, null);
        if (drawable != null) {
            drawable = drawable.mutate();
            // mutate() gives this step its own copy of the lock shape, so its color changes do not
            // spread to other views that load the same drawable.
            lockIcon.setBackground(drawable);
        }

        // Each shape below changes only a few color entries and the cube geometry; any entry it
        // leaves alone keeps the base color set above.
        if (stepShape == StepShape.DIAMOND) {
            stepPartColors[StepPartColor.NOT_VISITED_STEP_CUBE.ordinal()] = red;
            stepPartColors[StepPartColor.NOT_VISITED_STEP_TITLE.ordinal()] = red;
            ((RoundedRectangle) contentCube.getBackground()).setRotation(45);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentCube.getLayoutParams();
            // The diamond cube is resized to 90 % of the step view's width. For example, a width
            // of 100 px gives a size of 90; if the old cube height was 70, the lock moves down by
            // (90 - 70) / 2 = 10 px so it stays level with the cube.
            int size = (int) (stepView.getLayoutParams().width * 0.9f);
            int prevSize = params.height;
            params.height = size;
            params.width = size;
            contentCube.setLayoutParams(params);

            ViewGroup.MarginLayoutParams checkMarkParams = (ViewGroup.MarginLayoutParams) lockIcon.getLayoutParams();
            checkMarkParams.topMargin += ((size - prevSize) / 2);
            checkMarkParams.setMarginEnd(Util.convertToPixels(context, 3));
            lockIcon.setLayoutParams(checkMarkParams);

            titleView.setPadding(titleView.getPaddingLeft(), 0,
                    titleView.getPaddingRight(), titleView.getPaddingBottom());
        } else if (stepShape == StepShape.SQUARE) {
            // Visited and not-visited cube and title share one color, so
            // createPassToNotPassAnimators returns no cube or title animators for SQUARE.
            stepPartColors[StepPartColor.NOT_VISITED_STEP_CUBE.ordinal()] = green;
            stepPartColors[StepPartColor.NOT_VISITED_STEP_TITLE.ordinal()] = green;
            stepPartColors[StepPartColor.VISITED_STEP_CUBE.ordinal()] = green;
            stepPartColors[StepPartColor.VISITED_STEP_TITLE.ordinal()] = green;
            ((RoundedRectangle) contentCube.getBackground()).setRounded(1);
        } else if (stepShape == StepShape.TRANSPARENT) {
            // The cube fill is hidden and the icon tint is transparent in both states, so only the
            // title, in the primary color, stays visible.
            contentCube.getBackground().setAlpha(0);
            stepPartColors[StepPartColor.VISITED_STEP_ICON.ordinal()] = Color.TRANSPARENT;
            stepPartColors[StepPartColor.NOT_VISITED_STEP_ICON.ordinal()] = Color.TRANSPARENT;
            stepPartColors[StepPartColor.VISITED_STEP_TITLE.ordinal()] = primary;
            stepPartColors[StepPartColor.NOT_VISITED_STEP_TITLE.ordinal()] = primary;
        }

        // Views start in the state reported by the query methods, without animation; each call
        // compares against the field defaults (false), so a true result repaints the views.
        updateIfOpen(false);
        updateIfVisited(false);
        updateIfCompleted(false);
        return stepView;
    }

    @Override
    protected void getPivot(PointF pivot) {
        // The x pivot is the horizontal center of the whole step; the halving is integer division
        // before the value is stored as a float.
        float pivotX = getView().getMeasuredWidth() / 2;
        int pivotY = contentCube.getMeasuredHeight() / 2;
        // The y pivot is the cube center in step-view coordinates. For example, a cube 80 px high
        // with a 10 px top margin gives 40 + 10 = 50.
        pivotY += ((RelativeLayout.LayoutParams) contentCube.getLayoutParams()).topMargin;
        pivot.set(pivotX, pivotY);
    }

    @Override
    protected void onReachStepChanged(int position, int prevReachStepPosition, int currentReachStepPosition) {
        // Visited colors are brought up to date without animation before the reach styling below
        // runs.
        updateIfVisited(false);
        // A negative previous position means there was no reach step before, so every step is
        // styled at once: the reach step as a circle in reach colors, and the others as squares in
        // visited or not-visited colors.
        if (prevReachStepPosition < 0) {
            RoundedRectangle iconDrawable = (RoundedRectangle) contentCube.getBackground();
            GradientDrawable lockIconDrawable = (GradientDrawable) lockIcon.getBackground();
            if (position == currentReachStepPosition) {
                iconDrawable.setRounded(CIRCLE_ROUNDED);
                iconDrawable.setColor(stepPartColors[StepPartColor.REACH_STEP_CUBE.ordinal()]);
                iconDrawable.setBorderColor(stepPartColors[StepPartColor.REACH_STEP_BORDER.ordinal()]);
                titleView.setTextColor(stepPartColors[StepPartColor.REACH_STEP_TITLE.ordinal()]);
                lockIconDrawable.setColor(stepPartColors[StepPartColor.REACH_STEP_CUBE.ordinal()]);
                iconView.setColorFilter(stepPartColors[StepPartColor.REACH_STEP_ICON.ordinal()]);
            } else {
                iconDrawable.setRounded(SQUARE_ROUNDED);
                if (isVisited) {
                    iconDrawable.setColor(stepPartColors[StepPartColor.VISITED_STEP_CUBE.ordinal()]);
                    iconDrawable.setBorderColor(stepPartColors[StepPartColor.VISITED_STEP_BORDER.ordinal()]);
                    titleView.setTextColor(stepPartColors[StepPartColor.VISITED_STEP_TITLE.ordinal()]);
                    lockIconDrawable.setColor(stepPartColors[StepPartColor.VISITED_STEP_CUBE.ordinal()]);
                    iconView.setColorFilter(stepPartColors[StepPartColor.VISITED_STEP_ICON.ordinal()]);
                } else {
                    iconDrawable.setColor(stepPartColors[StepPartColor.NOT_VISITED_STEP_CUBE.ordinal()]);
                    iconDrawable.setBorderColor(stepPartColors[StepPartColor.NOT_VISITED_STEP_BORDER.ordinal()]);
                    titleView.setTextColor(stepPartColors[StepPartColor.NOT_VISITED_STEP_TITLE.ordinal()]);
                    lockIconDrawable.setColor(stepPartColors[StepPartColor.NOT_VISITED_STEP_CUBE.ordinal()]);
                    iconView.setColorFilter(stepPartColors[StepPartColor.NOT_VISITED_STEP_ICON.ordinal()]);
                }
            }
        } else {
            // With a previous reach step, only two steps animate: the new reach step turns into a
            // circle with reach colors, and the old one turns back into a square with its own
            // colors. Any other position starts an empty set.
            List<Animator> animators = new ArrayList<>();
            if (position == currentReachStepPosition) {
                animators.add(createCircleAnimator(true));
                animators.add(createCircleAnimator(true));
                if (isVisited) {
                    animators.addAll(createPassToReachAnimators(false));
                } else {
                    animators.addAll(createNotPassToReachAnimators(false));
                    // Only a step reached without being visited gets a scale pulse as it becomes
                    // the reach step.
                    animators.add(createScaleAnimator());
                }
            } else if (position == prevReachStepPosition) {
                animators.add(createCircleAnimator(false));
                if (isVisited) {
                    // reverse true runs the reach-to-state colors backwards, from reach colors
                    // back to visited colors.
                    animators.addAll(createPassToReachAnimators(true));
                } else {
                    animators.addAll(createNotPassToReachAnimators(true));
                }
            }
            // createCircleAnimator returns null for square steps
            animators.removeAll(Collections.singleton(null));

            AnimatorSet set = new AnimatorSet();
            set.setDuration(CHANGE_STATUS_DURATION);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.playTogether(animators);
            set.start();
        }

        // A SQUARE step is set to the circle roundness after every reach change, on top of any
        // color animation already started.
        if (stepShape == StepShape.SQUARE) {
            RoundedRectangle iconDrawable = (RoundedRectangle) contentCube.getBackground();
            iconDrawable.setRounded(CIRCLE_ROUNDED);
        }
    }

    /**
     * Returns null for SQUARE, so callers must drop nulls before handing the list to an
     * AnimatorSet; otherwise it animates roundness between the two values above.
     */
    protected ValueAnimator createCircleAnimator(boolean toCircle) {
        ValueAnimator animator = null;

        if (stepShape != StepShape.SQUARE) {
            final RoundedRectangle drawable = (RoundedRectangle) contentCube.getBackground();
            float startRadius = toCircle ? SQUARE_ROUNDED : CIRCLE_ROUNDED;
            float endRadius = toCircle ? CIRCLE_ROUNDED : SQUARE_ROUNDED;
            animator = ValueAnimator.ofObject(new FloatEvaluator(), startRadius, endRadius);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float current = (float) animator.getAnimatedValue();
                    drawable.setRounded(current);
                }
            });
        }

        return animator;
    }

    protected ValueAnimator createCubeColorAnimator(int fromColor, int toColor) {
        final RoundedRectangle drawable = (RoundedRectangle) contentCube.getBackground();
        final GradientDrawable lockIconDrawable = (GradientDrawable) lockIcon.getBackground();
        // Lock visibility is read once, when the animator is built; the lock background is
        // recolored only if the lock was visible at that moment.
        final boolean isLockIconVisible = lockIcon.getVisibility() == View.VISIBLE;
        // ArgbEvaluator blends each channel, including alpha, between the two colors; the update
        // listener sets the result on the cube fill.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int currentColor = (int) animator.getAnimatedValue();
                drawable.setColor(currentColor);
                if (isLockIconVisible) {
                    lockIconDrawable.setColor(currentColor);
                }
            }
        });

        return animator;
    }

    protected ValueAnimator createTitleColorAnimator(int fromColor, int toColor) {
        // Same blend as the cube animator, applied to the title text color on every frame.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int currentColor = (int) animator.getAnimatedValue();
                titleView.setTextColor(currentColor);
            }
        });

        return animator;
    }

    protected ValueAnimator createIconColorAnimator(int fromColor, int toColor) {
        // The blended color is applied as the icon's color filter on each frame, so it tints the
        // icon image.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int currentColor = (int) animator.getAnimatedValue();
                iconView.setColorFilter(currentColor);
            }
        });

        return animator;
    }

    protected ValueAnimator createBorderColorAnimator(int fromColor, int toColor) {
        // Animates only the cube border color; the fill is handled by createCubeColorAnimator.
        final RoundedRectangle drawable = (RoundedRectangle) contentCube.getBackground();
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int currentColor = (int) animator.getAnimatedValue();
                drawable.setBorderColor(currentColor);
            }
        });

        return animator;
    }

    /**
     * With reverse false the colors run from visited to not visited, and with true the other way.
     * A part whose two colors are equal gets no animator, so the list can be empty, for example
     * when the shape sets the same color for both states.
     */
    protected List<ValueAnimator> createPassToNotPassAnimators(boolean reverse) {
        List<ValueAnimator> animators = new ArrayList<>();

        int fromColor = stepPartColors[(reverse ? StepPartColor.NOT_VISITED_STEP_CUBE : StepPartColor.VISITED_STEP_CUBE).ordinal()];
        int toColor =  stepPartColors[(reverse ? StepPartColor.VISITED_STEP_CUBE : StepPartColor.NOT_VISITED_STEP_CUBE).ordinal()];
        if (fromColor != toColor) {
            animators.add(createCubeColorAnimator(fromColor, toColor));
        }

        fromColor = stepPartColors[(reverse ? StepPartColor.NOT_VISITED_STEP_TITLE : StepPartColor.VISITED_STEP_TITLE).ordinal()];
        toColor = stepPartColors[(reverse ? StepPartColor.VISITED_STEP_TITLE : StepPartColor.NOT_VISITED_STEP_TITLE).ordinal()];
        if (fromColor != toColor) {
            animators.add(createTitleColorAnimator(fromColor, toColor));
        }

        fromColor = stepPartColors[(reverse ? StepPartColor.NOT_VISITED_STEP_BORDER: StepPartColor.VISITED_STEP_BORDER).ordinal()];
        toColor = stepPartColors[(reverse ? StepPartColor.VISITED_STEP_BORDER : StepPartColor.NOT_VISITED_STEP_BORDER).ordinal()];
        if (fromColor != toColor) {
            animators.add(createBorderColorAnimator(fromColor, toColor));
        }

        fromColor = stepPartColors[(reverse ? StepPartColor.NOT_VISITED_STEP_ICON : StepPartColor.VISITED_STEP_ICON).ordinal()];
        toColor = stepPartColors[(reverse ? StepPartColor.VISITED_STEP_ICON : StepPartColor.NOT_VISITED_STEP_ICON).ordinal()];
        if (fromColor != toColor) {
            animators.add(createIconColorAnimator(fromColor, toColor));
        }

        return animators;
    }

    /**
     * Same pairing for visited and reach colors: reverse false moves toward the reach colors, true
     * moves back to visited.
     */
    protected List<ValueAnimator> createPassToReachAnimators(boolean reverse) {
        List<ValueAnimator> animators = new ArrayList<>();

        int fromColor = stepPartColors[(reverse ? StepPartColor.REACH_STEP_CUBE : StepPartColor.VISITED_STEP_CUBE).ordinal()];
        int toColor =  stepPartColors[(reverse ? StepPartColor.VISITED_STEP_CUBE : StepPartColor.REACH_STEP_CUBE).ordinal()];
        if (fromColor != toColor) {
            animators.add(createCubeColorAnimator(fromColor, toColor));
        }

        fromColor = stepPartColors[(reverse ? StepPartColor.REACH_STEP_TITLE : StepPartColor.VISITED_STEP_TITLE).ordinal()];
        toColor = stepPartColors[(reverse ? StepPartColor.VISITED_STEP_TITLE : StepPartColor.REACH_STEP_TITLE).ordinal()];
        if (fromColor != toColor) {
            animators.add(createTitleColorAnimator(fromColor, toColor));
        }

        fromColor = stepPartColors[(reverse ? StepPartColor.REACH_STEP_BORDER: StepPartColor.VISITED_STEP_BORDER).ordinal()];
        toColor = stepPartColors[(reverse ? StepPartColor.VISITED_STEP_BORDER : StepPartColor.REACH_STEP_BORDER).ordinal()];
        if (fromColor != toColor) {
            animators.add(createBorderColorAnimator(fromColor, toColor));
        }

        fromColor = stepPartColors[(reverse ? StepPartColor.REACH_STEP_ICON : StepPartColor.VISITED_STEP_ICON).ordinal()];
        toColor = stepPartColors[(reverse ? StepPartColor.VISITED_STEP_ICON : StepPartColor.REACH_STEP_ICON).ordinal()];
        if (fromColor != toColor) {
            animators.add(createIconColorAnimator(fromColor, toColor));
        }

        return animators;
    }

    /**
     * Same pairing for not-visited and reach colors: reverse false moves toward the reach colors,
     * true moves back to not visited.
     */
    protected List<ValueAnimator> createNotPassToReachAnimators(boolean reverse) {
        List<ValueAnimator> animators = new ArrayList<>();

        int fromColor = stepPartColors[(reverse ? StepPartColor.REACH_STEP_CUBE : StepPartColor.NOT_VISITED_STEP_CUBE).ordinal()];
        int toColor =  stepPartColors[(reverse ? StepPartColor.NOT_VISITED_STEP_CUBE : StepPartColor.REACH_STEP_CUBE).ordinal()];
        if (fromColor != toColor) {
            animators.add(createCubeColorAnimator(fromColor, toColor));
        }

        fromColor = stepPartColors[(reverse ? StepPartColor.REACH_STEP_TITLE : StepPartColor.NOT_VISITED_STEP_TITLE).ordinal()];
        toColor = stepPartColors[(reverse ? StepPartColor.NOT_VISITED_STEP_TITLE : StepPartColor.REACH_STEP_TITLE).ordinal()];
        if (fromColor != toColor) {
            animators.add(createTitleColorAnimator(fromColor, toColor));
        }

        fromColor = stepPartColors[(reverse ? StepPartColor.REACH_STEP_BORDER: StepPartColor.NOT_VISITED_STEP_BORDER).ordinal()];
        toColor = stepPartColors[(reverse ? StepPartColor.NOT_VISITED_STEP_BORDER : StepPartColor.REACH_STEP_BORDER).ordinal()];
        if (fromColor != toColor) {
            animators.add(createBorderColorAnimator(fromColor, toColor));
        }

        fromColor = stepPartColors[(reverse ? StepPartColor.REACH_STEP_ICON : StepPartColor.NOT_VISITED_STEP_ICON).ordinal()];
        toColor = stepPartColors[(reverse ? StepPartColor.NOT_VISITED_STEP_ICON : StepPartColor.REACH_STEP_ICON).ordinal()];
        if (fromColor != toColor) {
            animators.add(createIconColorAnimator(fromColor, toColor));
        }

        return animators;
    }

    /**
     * Sets the view pivot to the cube center as a side effect, so the pulse grows and shrinks
     * around the cube.
     */
    protected ValueAnimator createScaleAnimator() {
        PointF pivot = new PointF();
        getPivot(pivot);
        getView().setPivotX(pivot.x);
        getView().setPivotY(pivot.y);

        ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), 0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Animates t from 0 to 1; the value t - t² is 0 at both ends and peaks at 0.25
                // when t = 0.5, so the scale goes 1, then 1.25, then back to 1.
                float current = (float) animator.getAnimatedValue();
                // bump up and back down to 1 over the course of the animation
                float scale = 1 + (current - current * current);

                getView().setScaleX(scale);
                getView().setScaleY(scale);
            }
        });

        return animator;
    }
}

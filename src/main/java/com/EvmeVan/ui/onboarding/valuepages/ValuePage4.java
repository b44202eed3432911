/*
 * Draws an onboarding page with a dashed ground line across the middle, a school image standing on
 * it and a bike that rides off to the right. init builds the two image children in code and
 * registers a layout listener, so that update places the line, the school and the bike after every
 * layout pass. startAnimation resets the animator list through clearAnimation and then starts two
 * animations. One moves a white eraser stroke so that the line is uncovered from the school's
 * right edge to the view's right edge. The other moves the bike while its frame animation plays.
 */
package com.EvmeVan.ui.onboarding.valuepages;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.EvmeVan.R;

import java.util.ArrayList;
import java.util.List;

public class ValuePage4 extends FrameLayout implements ValuePage {
    private static final int PATH_WIDTH = 2;
    /**
     * The width and margin are in dp and converted in init; the duration is in milliseconds.
     */
    private static final int PATH_MARGIN_TOP = 20;
    private static final int PATH_ANIMATION_DURATION = 500;
    /**
     * Animators of the current run, cancelled and replaced on every clearAnimation.
     */
    private List<ValueAnimator> animators;
    private Path schoolPath;
    private float pathWidth;
    private float pathMarginTop;
    private Paint pathPaint;
    private ImageView bikeView;
    private ImageView schoolImage;
    private Paint eraserPathPaint;

    public ValuePage4(@NonNull Context context) {
        super(context);
        init(context);
    }

    public ValuePage4(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ValuePage4(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void startAnimation() {
        clearAnimation();

        // The reveal runs from the school's right edge to the view width, so the line left of the
        // school is already showing on the first frame; with the school at x 250 and 300 px wide
        // in a 1000 px view, it runs from 550 to 1000.
        float startPathDrawing = schoolImage.getTranslationX() + schoolImage.getWidth();
        ValueAnimator editImageAnimator = ValueAnimator.ofFloat(startPathDrawing, getMeasuredWidth());
        editImageAnimator.setDuration(PATH_ANIMATION_DURATION);
        editImageAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        editImageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animationProgress = (float) animation.getAnimatedValue();
                float animationRemain = getMeasuredWidth() - animationProgress;
                // A zero dash, then a gap as long as the progress, then a dash for the rest: the
                // first progress pixels of the line show and the remainder stays under white.
                eraserPathPaint.setPathEffect(new DashPathEffect(new float[]{0, animationProgress, animationRemain, 0}, 0));
                invalidate();
            }
        });
        animators.add(editImageAnimator);
        editImageAnimator.start();

        // The bike starts from the position update() gives it, right-aligned behind the school,
        // and accelerates out past the right edge.
        float startBike = schoolImage.getTranslationX() + schoolImage.getMeasuredWidth() - bikeView.getMeasuredWidth();
        editImageAnimator = ValueAnimator.ofFloat(startBike, getMeasuredWidth());
        // The ride takes 1000 ms with an accelerating curve, so the bike leaves slowly and speeds
        // up past the right edge.
        editImageAnimator.setDuration(1000);
        editImageAnimator.setInterpolator(new AccelerateInterpolator());
        editImageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float animationProgress = (float) animator.getAnimatedValue();
                bikeView.setTranslationX(animationProgress);
            }
        });
        editImageAnimator.addListener(new Animator.AnimatorListener() {
            // Read when the listener is created; the bike drawable set in init must be an
            // AnimationDrawable, or this cast throws.
            AnimationDrawable bikeAnimation = (AnimationDrawable) bikeView.getDrawable();
            @Override
            public void onAnimationStart(Animator animator) {
                bikeAnimation.start();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The wheel frames play only while the bike moves and stop on both end and cancel.
                bikeAnimation.stop();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                bikeAnimation.stop();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animators.add(editImageAnimator);
        editImageAnimator.start();
    }

    @Override
    public void clearAnimation() {
        // Null only before the first call. This only cancels; the eraser effect and the bike
        // position stay where the last run left them until update or the next startAnimation sets
        // them.
        if (animators != null) {
            for (ValueAnimator animator : animators) {
                animator.cancel();
            }
        }
        animators = new ArrayList<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Always drawn; before the first startAnimation the eraser has no dash effect, so its
        // wider white stroke hides the whole line.
        canvas.drawPath(schoolPath, pathPaint);
        canvas.drawPath(schoolPath, eraserPathPaint);
    }

    private void init(Context context) {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        pathWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PATH_WIDTH, metric);
        pathMarginTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PATH_MARGIN_TOP, metric);
        // Dashes and gaps are each three stroke widths long; the eraser below is twice the stroke
        // width so it fully covers the line.
        float dashSpace = pathWidth * 3;

        schoolPath = new Path();
        pathPaint = new Paint();
        pathPaint.setColor(ContextCompat.getColor(context, R.color.light_blue));
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(pathWidth);
        pathPaint.setPathEffect(new DashPathEffect(new float[]{dashSpace, dashSpace}, dashSpace));

        eraserPathPaint = new Paint();
        eraserPathPaint.setColor(Color.WHITE);
        eraserPathPaint.setStyle(Paint.Style.STROKE);
        eraserPathPaint.setStrokeWidth(pathWidth * 2);

        bikeView = new ImageView(context);
        bikeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        bikeView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.animation_bike));
        // The bike is added before the school, so the FrameLayout draws the school over the bike
        // where they overlap.
        addView(bikeView);

        schoolImage = new ImageView(context);
        schoolImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        schoolImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.school_image));
        addView(schoolImage);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                update();
            }
        });

        // ViewGroups skip onDraw by default; this turns it on for the line.
        setWillNotDraw(false);
    }

    private void update() {
        float viewWidth = getMeasuredWidth();
        float viewHeight = getMeasuredHeight();

        // The line sits pathMarginTop below the vertical middle and spans the full width.
        float baseHeight = viewHeight / 2 + pathMarginTop;

        schoolPath.reset();
        schoolPath.moveTo(0, baseHeight);
        schoolPath.rLineTo(viewWidth, 0);

        // The school is centred and then shifted left by the bike's width; its bottom rests on the
        // line, pushed down half a stroke. With a 1000x800 view, a 40 px margin, a 300x200 school,
        // a 100x80 bike and a 4 px stroke: baseHeight is 440 and the school lands at x 250, y 242.
        float schoolTranslationX = (viewWidth - schoolImage.getMeasuredWidth()) / 2;
        schoolTranslationX -= bikeView.getMeasuredWidth();
        float schoolTranslationY = baseHeight - schoolImage.getMeasuredHeight() + pathWidth / 2;

        schoolImage.setTranslationX(schoolTranslationX);
        schoolImage.setTranslationY(schoolTranslationY);

        // The bike is right-aligned with the school and sits half a stroke above the line; with
        // the numbers above it lands at x 450, y 358, the same x that startAnimation uses as the
        // ride's start.
        float bikeTranslationX = schoolTranslationX + schoolImage.getMeasuredWidth() - bikeView.getMeasuredWidth();
        float bikeTranslationY = baseHeight - bikeView.getMeasuredHeight() - pathWidth / 2;

        bikeView.setTranslationX(bikeTranslationX);
        bikeView.setTranslationY(bikeTranslationY);
    }
}

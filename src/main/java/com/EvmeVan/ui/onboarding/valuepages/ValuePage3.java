/*
 * Draws an onboarding page where two dashed connector lines grow between the tutor and student
 * images, and two talk bubbles then pop in. init inflates the layout and registers a layout
 * listener. After every layout pass, that listener has update rebuild both paths from the
 * children's positions and store the longer path's length in pathLength. startAnimation first
 * resets everything through clearAnimation. It then drives a white eraser stroke whose dash
 * pattern uncovers the dashed lines from their start, along with two delayed bubble scale
 * animations. onDraw paints the lines only while toDraw is set, which startAnimation does and
 * clearAnimation undoes.
 */
package com.EvmeVan.ui.onboarding.valuepages;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.EvmeVan.R;

import java.util.ArrayList;
import java.util.List;

public class ValuePage3 extends FrameLayout implements ValuePage {
    /**
     * Sizes are in dp and converted to pixels in init; durations are in milliseconds.
     */
    private static final int PATH_WIDTH = 2;
    private static final int PATH_RADIUS = 100;
    private static final int PATH_SPACE = 30;
    private static final int PATH_ANIMATION_DURATION = 1000;
    private static final int TALK_BUBBLE_ANIMATION_DURATION = 400;
    private RelativeLayout tutorSection;
    private ImageView tutorImage;
    private RelativeLayout studentSection;
    private ImageView studentImage;
    /**
     * Animators of the current run, so that the next clearAnimation can cancel them before a new
     * run starts.
     */
    private List<ValueAnimator> animators;
    private Path tutorPath;
    private Path studentPath;
    private Paint pathPaint;
    private Paint eraserPathPaint;
    private float pathRadius;
    private float pathSpace;
    /**
     * Length in pixels of the longer of the two paths, set by update; it is the end value of the
     * reveal animator, so starting before the first layout animates over zero.
     */
    private float pathLength;
    /**
     * Gate for onDraw: false after clearAnimation, so no lines appear until startAnimation runs.
     */
    private boolean toDraw;
    private ImageView tutorTalkBubbleImage;
    private ImageView studentTalkBubbleImage;

    public ValuePage3(@NonNull Context context) {
        super(context);
        init(context);
    }

    public ValuePage3(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ValuePage3(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void startAnimation() {
        // Cancels any earlier run and collapses the bubbles, so repeated calls restart from a
        // blank page instead of stacking animators.
        clearAnimation();

        // path animation
        ValueAnimator animator = ValueAnimator.ofFloat(0, pathLength);
        animator.setDuration(PATH_ANIMATION_DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animation_progress = (float) animation.getAnimatedValue();
                float animation_remain = pathLength - animation_progress;
                // The pattern is a zero-length dash, a gap as long as the progress, then a dash
                // covering the rest, so only the first progress pixels of each path escape the
                // white stroke; with pathLength 600 at progress 150, the first 150 px show and the
                // other 450 stay hidden. Since the end value is the longer length, the shorter
                // path is fully shown before the animation ends.
                eraserPathPaint.setPathEffect(new DashPathEffect(new float[]{0, animation_progress, animation_remain, 0}, 0));
                // Requests a redraw so onDraw uses the new eraser effect on each frame.
                invalidate();
            }
        });
        animators.add(animator);
        animator.start();

        // speech animation
        int delay = PATH_ANIMATION_DURATION * 3 / 10;

        // The bubbles start 1000 * 3 / 10 = 300 ms into the line reveal; each scales 0 to 1.2 and
        // back to 1 over 400 ms for a small overshoot, so the student bubble runs from 300 to 700
        // ms.
        animator = ValueAnimator.ofFloat(0, 1.2f, 1);
        animator.setDuration(TALK_BUBBLE_ANIMATION_DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animationProgress = (float) animation.getAnimatedValue();
                studentTalkBubbleImage.setScaleX(animationProgress);
                studentTalkBubbleImage.setScaleY(animationProgress);
            }
        });
        animators.add(animator);
        animator.start();

        animator = ValueAnimator.ofFloat(0, 1.2f, 1);
        animator.setDuration(TALK_BUBBLE_ANIMATION_DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // The tutor bubble waits for the student bubble to finish, running from 700 to 1100 ms.
        animator.setStartDelay(delay + TALK_BUBBLE_ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animationProgress = (float) animation.getAnimatedValue();
                tutorTalkBubbleImage.setScaleX(animationProgress);
                tutorTalkBubbleImage.setScaleY(animationProgress);
            }
        });
        animators.add(animator);
        animator.start();

        // Set after the animators start; onDraw reads it on the redraws that the reveal animator's
        // updates request.
        toDraw = true;
    }

    @Override
    public void clearAnimation() {
        // Null only before the first call, because the list is created just below.
        if (animators != null) {
            for (ValueAnimator animator : animators) {
                animator.cancel();
            }
        }
        // A fresh list for the next run; the bubbles then go to scale 0 and line drawing is
        // switched off, leaving the page blank until startAnimation.
        animators = new ArrayList<>();
        // Talk bubbles
        tutorTalkBubbleImage.setScaleX(0f);
        tutorTalkBubbleImage.setScaleY(0f);
        studentTalkBubbleImage.setScaleX(0f);
        studentTalkBubbleImage.setScaleY(0f);

        toDraw = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dashed base lines are drawn first, then the white eraser over them; the reverse
        // order would leave the dashes on top, and the eraser's double width is what covers the
        // base stroke completely.
        if (toDraw) {
            canvas.drawPath(studentPath, pathPaint);
            canvas.drawPath(tutorPath, pathPaint);

            canvas.drawPath(studentPath, eraserPathPaint);
            canvas.drawPath(tutorPath, eraserPathPaint);
        }
    }

    private void init(Context context) {
        // Inflates into this view itself, so the findViewById lookups below find the layout's
        // children.
        inflate(context, R.layout.value_page_3, this);
        tutorSection = (RelativeLayout) findViewById(R.id.tutor_section);
        studentSection = (RelativeLayout) findViewById(R.id.student_section);
        tutorImage = (ImageView) findViewById(R.id.tutor_image);
        studentImage = (ImageView) findViewById(R.id.student_image);
        tutorTalkBubbleImage = (ImageView) findViewById(R.id.tutor_talk_bubble);
        studentTalkBubbleImage = (ImageView) findViewById(R.id.student_talk_bubble);

        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        pathSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PATH_SPACE, metric);
        pathRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PATH_RADIUS, metric);
        float pathWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PATH_WIDTH, metric);
        // Dashes and gaps are each three stroke widths long, for example 6 px each for a 2 px line
        // at density 1.
        float dashSpace = pathWidth * 3;

        tutorPath = new Path();
        studentPath = new Path();
        pathPaint = new Paint();
        pathPaint.setColor(ContextCompat.getColor(context, R.color.light_blue));
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(pathWidth);
        pathPaint.setPathEffect(new DashPathEffect(new float[]{dashSpace, dashSpace}, dashSpace));

        eraserPathPaint = new Paint();
        // White at twice the line width, to paint over the not yet revealed part of the line; it
        // gets its dash effect only from the reveal animator.
        eraserPathPaint.setColor(Color.WHITE);
        eraserPathPaint.setStyle(Paint.Style.STROKE);
        eraserPathPaint.setStrokeWidth(pathWidth * 2);

        getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs after every layout pass, so the paths follow the children's current
                        // positions.
                        update();
                    }
                });

        // ViewGroups skip onDraw by default; this turns it on so the lines are painted.
        setWillNotDraw(false);
    }

    private void update() {
        // The start point is the tutor image's pivot, which is its centre unless set otherwise,
        // expressed in this view's coordinates as section offset plus image offset plus pivot; top
        // keeps the tutor image's top edge for the student path's height.
        float left = tutorSection.getLeft() + tutorImage.getLeft() + tutorImage.getPivotX();
        float top = tutorSection.getTop() + tutorImage.getTop();
        float startPointX = left;
        float startPointY = top + tutorImage.getPivotY();

        // The end point is the student image's pivot, measured up from its bottom edge; bottom
        // keeps that edge for the tutor path's height.
        float bottom = studentSection.getTop() + studentImage.getTop() + studentImage.getHeight();
        left = studentSection.getLeft() + studentImage.getLeft() + studentImage.getPivotX();
        float endPointX = left;
        float endPointY = bottom - studentImage.getPivotY();

        studentPath.reset();
        // Student path: starts at the left edge pathSpace above the tutor image, runs right to
        // pathRadius short of the student centre, turns down in a quarter curve, then drops
        // straight to the student end point.
        studentPath.moveTo(0, top - pathSpace);
        studentPath.rLineTo(endPointX - pathRadius, 0);
        studentPath.rQuadTo(pathRadius, 0, pathRadius, pathRadius);
        studentPath.lineTo(endPointX, endPointY);

        tutorPath.reset();
        // Tutor path mirrors it: starts at the right edge pathSpace below the student image, runs
        // left to pathRadius past the tutor centre, curves up, then rises to the tutor start
        // point.
        tutorPath.moveTo(getMeasuredWidth(), bottom + pathSpace);
        tutorPath.lineTo(startPointX + pathRadius, bottom + pathSpace);
        tutorPath.rQuadTo(-pathRadius, 0, -pathRadius, -pathRadius);
        tutorPath.lineTo(startPointX, startPointY);

        // Both lengths are measured open (forceClosed false), so no closing segment is counted;
        // the longer one sets the reveal range.
        PathMeasure measure = new PathMeasure();
        measure.setPath(studentPath, false);
        float studentPathLen = measure.getLength();
        measure.setPath(tutorPath, false);
        float tutorPathLen = measure.getLength();
        pathLength = studentPathLen > tutorPathLen ? studentPathLen : tutorPathLen;
    }


}

package com.EvmeVan.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.util.Util;

import java.util.List;

/**
 * this class draw the progress bar with time
 * a line with the goal start and end marks and labels,
 * and a progress thumb that moves across the line
 * and displays the secs as text
 */
public class TimeEstimationBar extends View {
    // horizontal padding from left and right
    private float horizontalPad = Util.convertToPixels(LtgApp.getInstance(), 4);

    // progress value in pixels
    private int progressInPixels = 0;

    // progress value
    private int progress = 0;

    //// line attributes

    // progress line width
    private float progressWidth = Util.convertToPixels(LtgApp.getInstance(), 1);
    // the max value for the bar
    private int maxSec = 3 * 60 + 1;

    // the padding for the progress text
    private float progressTextPadding = Util.convertToPixels(LtgApp.getInstance(), 8);
    // the text size for labels
    private float textSize = Util.convertToPixels(LtgApp.getInstance(), 12);

    //// line goal attributes

    // goal line width
    private float goalWidth = Util.convertToPixels(LtgApp.getInstance(), 1.5f);
    // the length that the goal line takes outside the bar
    private float goalOuterLength = Util.convertToPixels(LtgApp.getInstance(), 8);

    //// thumb attributes

    // thumb radius
    private float thumbRadius = Util.convertToPixels(LtgApp.getInstance(), 4);
    // thumb text padding
    private float thumbTextPadding = Util.convertToPixels(LtgApp.getInstance(), 10);

    //// progress color

    // bar line color
    private int color = Color.LTGRAY;
    // goal color
    private int goalColor = Color.GREEN;
    // thumb and label active color
    private int thumbColor = Color.BLUE;


    /**
     * list of colors for the thumb
     * the first value indicate until which value that item applies
     * the second value is the color int
     */
    private int[][] thumbColors;

    // the paints
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint goalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // cache for measure text
    private Rect bounds = new Rect();

    // if use the thumbColors to draw the thumb
    private boolean useThumbMatrixColors = false;

    // the animator that currently moves the thumb
    private ValueAnimator progressAnimator;

    /**
     * constructor
     *
     * @param context
     * @param attrs   attributes that set in the xml
     */
    public TimeEstimationBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
        initAttributes(context, attrs);
    }

    /**
     * set the thumb color, by matrix of int [][]
     * each array value should specify the progress value
     * for example {{100,(color)},{200,(color)},{times,(color)}}
     * means until 100 consider to (color) as thumb color
     * and until 200, and so on.
     * and last color for more times
     *
     * @param colorsMatrix
     */
    public void setThumbColors(int[][] colorsMatrix) {
        // The matrix is kept by reference, not copied; an empty matrix throws at index 0 below.
        this.thumbColors = colorsMatrix;

        // set it initially
        setThumbColor(thumbColors[0][1]);
        // setThumbColor above clears this flag, so the flag has to be set after that call, not
        // before it.
        useThumbMatrixColors = true;
        invalidate();
    }

    /**
     * set the thumb color, use the list of pairs
     * each array value should specify the progress value
     * for example {{100,(color)},{200,(color)},{times,(color)}}
     * means until 100 consider to (color) as thumb color
     * and until 200, and so on.
     * and last color for more times
     *
     * @param listColors
     */
    public void setThumbColors(List<Pair<Integer, Integer>> listColors) {
        // Pairs are unboxed into the matrix; an empty list throws at index 0 below, and a null
        // first or second throws on unboxing.
        thumbColors = new int[listColors.size()][2];

        for (int i = 0; i < listColors.size(); i++) {
            Pair<Integer, Integer> pair = listColors.get(i);
            thumbColors[i][0] = pair.first;
            thumbColors[i][1] = pair.second;
        }

        // set it initially
        setThumbColor(thumbColors[0][1]);
        // Same order as the array version: the flag goes after setThumbColor, which resets it.
        useThumbMatrixColors = true;
        invalidate();
    }

    /**
     * init attributes from the xml
     * @param context
     * @param attrs
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TimeEstimatedBar,
                0, 0);

        try {
            // This runs before max_sec is read below; the stored value is placed on the bar once
            // the view has its size.
            setProgress(a.getInt(R.styleable.TimeEstimatedBar_progress, 0));
            setProgressWidth(a.getDimension(R.styleable.TimeEstimatedBar_progress_width, progressWidth));
            setMaxSec(a.getInt(R.styleable.TimeEstimatedBar_max_sec, maxSec));
            setProgressTextPadding(a.getDimension(R.styleable.TimeEstimatedBar_progress_text_padding, progressTextPadding));
            setTextSize(a.getDimension(R.styleable.TimeEstimatedBar_text_sizee, textSize));
            setGoalWidth(a.getDimension(R.styleable.TimeEstimatedBar_goal_width, goalWidth));
            setGoalOuterLength(a.getDimension(R.styleable.TimeEstimatedBar_goal_outer_length, goalOuterLength));
            setThumbRadius(a.getDimension(R.styleable.TimeEstimatedBar_thumb_radius, thumbRadius));
            setThumbTextPadding(a.getDimension(R.styleable.TimeEstimatedBar_thumb_text_padding, thumbTextPadding));

            setColor(a.getColor(R.styleable.TimeEstimatedBar_color, getColor()));
            setGoalColor(a.getColor(R.styleable.TimeEstimatedBar_goal_color, getGoalColor()));
            // Setting a single thumb color turns matrix mode off, so setThumbColors only takes
            // effect when it is called after the view is built.
            setThumbColor(a.getColor(R.styleable.TimeEstimatedBar_thumb_color, thumbColor));
        } finally {
            a.recycle();
        }
    }

    /**
     * init the paint that draw the progress bar
     */
    private void initPaints() {
        progressPaint.setStyle(Paint.Style.FILL);
        goalPaint.setStyle(Paint.Style.FILL);
        // Center alignment makes drawText treat x as the middle of the label.
        goalPaint.setTextAlign(Paint.Align.CENTER);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * draw the progress bar
     * @param canvas
     * @param startGoalOnLine
     * @param endGoalOnLine
     */
    private void drawLines(Canvas canvas, float startGoalOnLine, float endGoalOnLine) {
        // The bar, the goal marks and the thumb all center on this row; the goal marks reach
        // goalOuterLength past each side of the stroke.
        int centerY = canvas.getHeight() / 2;

        // draw the bar line
        canvas.drawLine(horizontalPad, centerY, canvas.getWidth() - horizontalPad, centerY, progressPaint);

        // draw the first goal line
        canvas.drawLine(startGoalOnLine + horizontalPad, centerY - goalOuterLength - progressWidth / 2, startGoalOnLine + horizontalPad, centerY + goalOuterLength + progressWidth / 2, goalPaint);

        // draw the second goal line
        canvas.drawLine(endGoalOnLine + horizontalPad, centerY - goalOuterLength - progressWidth / 2, endGoalOnLine + horizontalPad, centerY + goalOuterLength + progressWidth / 2, goalPaint);
    }

    /**
     * draw the progress thumb
     * @param canvas
     */
    private void drawThumb(Canvas canvas) {
        // find the actual position
        float actualXPosition = progressInPixels + horizontalPad;

        // smaller than horizontal pad
        if (actualXPosition < horizontalPad)
            actualXPosition = horizontalPad;


        // bigger than screen
        if (actualXPosition > canvas.getWidth() - horizontalPad)
            actualXPosition = canvas.getWidth() - horizontalPad;

        // draw the thumb
        canvas.drawCircle(actualXPosition, canvas.getHeight() / 2, thumbRadius, thumbPaint);
    }


    /**
     * draw the progress labels
     * @param canvas
     * @param startGoalOnLine
     * @param endGoalOnLine
     */
    private void drawText(Canvas canvas, float startGoalOnLine, float endGoalOnLine) {
        int centerY = canvas.getHeight() / 2;
        // progressPaint's alignment is shared state, so it is set before each label. The left
        // label starts at x = 0 and the right one ends at the view's right edge, outside the pad.
        progressPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(getContext().getString(R.string.analytics_too_fast), 0, centerY + textSize + progressTextPadding, progressPaint);

        progressPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(getContext().getString(R.string.analytics_too_slow), canvas.getWidth(), centerY + textSize + progressTextPadding, progressPaint);

        // The goal label is centered between the two marks because goalPaint is center-aligned.
        canvas.drawText(getContext().getString(R.string.analytics_too_goal), (startGoalOnLine + endGoalOnLine) / 2 + horizontalPad, centerY + textSize + progressTextPadding, goalPaint);
    }

    /**
     * draw the progress value above the thumb
     * @param canvas
     */
    private void drawTextProgress(Canvas canvas) {
        String progressText = secToPrint(progress) + " min";

        // Half the measured text width is used to keep the whole label inside the view at either
        // end.
        thumbPaint.getTextBounds(progressText, 0, progressText.length(), bounds);
        float textMidLength = bounds.width() / 2;

        // draw the text above the thumb
        float actualXPosition = progressInPixels + horizontalPad;

        // Example: a 60 px wide label has a mid of 30, so a thumb at x = 10 still centers its text
        // at x = 30.
        if (actualXPosition < textMidLength)
            actualXPosition = textMidLength;
        if (actualXPosition > canvas.getWidth() - textMidLength)
            actualXPosition = canvas.getWidth() - textMidLength;

        canvas.drawText(progressText, actualXPosition, canvas.getHeight() / 2 - thumbRadius - thumbTextPadding, thumbPaint);
    }

    /**
     * draw the bar
     *
     * @param canvas this is the canvas to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // the width of the line
        float widthList = canvas.getWidth() - horizontalPad * 2;

        // the goal start line
        final float startGoalOnLine = (float) (widthList / 2 * 0.9);
        // the goal end line
        final float endGoalOnLine = (float) (widthList / 2 * 1.1);

        drawLines(canvas, startGoalOnLine, endGoalOnLine);
        drawText(canvas, startGoalOnLine, endGoalOnLine);

        // The thumb and its text are drawn last so they paint over the lines and labels.
        drawThumb(canvas);
        drawTextProgress(canvas);
    }

    /**
     * the bar width excluding the padding
     * @return
     */
    private int getProgressBarWidth() {
        // Truncated to whole pixels; all the progress math uses this width.
        return (int) (getWidth() - 2 * horizontalPad);
    }

    /**
     * place the thumb again for the new width
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setProgress(progress);
    }

    /**
     * measure the size of the view
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height leaves room for the bar stroke plus text and thumb on both sides of the
        // center line, plus both paddings; the defaults give 1 + 2*(12 + 4) + 8 + 10 = 51 dp. The
        // width from super is kept.
        float height = progressWidth + 2 * (textSize + thumbRadius) + progressTextPadding + thumbTextPadding;
        setMeasuredDimension(getMeasuredWidth(), (int) height);
    }

    /**
     * convert seconds to minutes value as string
     * for example: 60 -> 1:00
     * 90 -> 1:30
     * @param sec
     * @return
     */
    private String secToPrint(int sec) {
        int sSec = sec % 60;
        // Seconds are zero-padded to two digits: 125 gives "2:05" and 60 gives "1:00".
        return String.valueOf(sec / 60) + ":" + String.valueOf(sSec / 10) + String.valueOf(sSec % 10);
    }

    /**
     * show the progress with animation
     * @param progressVal   the progress value to show
     * @param duration      the duration of the animation
     */
    public void setProgressWithAnimation(int progressVal, int duration) {
        setProgressWithAnimation(progressVal, duration, new AccelerateDecelerateInterpolator());
    }

    /**
     * show the progress with animation
     * use default time animation
     * @param progressVal   the progress value to show
     */
    public void setProgressWithAnimation(int progressVal) {
        // The default length is 1000 ms.
        setProgressWithAnimation(progressVal, 1000L, new AccelerateDecelerateInterpolator());
    }

    /**
     * this function set the progress value with animation with given interpolator
     * @param progressVal
     * @param duration
     * @param interpolator
     */
    public void setProgressWithAnimation(int progressVal, long duration, Interpolator interpolator) {
        // The pixel target comes from the current width: with a 300 px bar and max 181, a value of
        // 60 gives 300*60/181 = 99 px.
        int goalValue = getProgressBarWidth() * progressVal / maxSec;

        // With a single value the animator starts from 0, so every call runs the thumb from the
        // left end, not from where it is.
        // A running animation is stopped so only one animator moves the thumb.
        if (progressAnimator != null)
            progressAnimator.cancel();
        ValueAnimator animator = ValueAnimator.ofInt(goalValue);
        progressAnimator = animator;
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // the last frame stores the value that was set, not one derived from pixels
                if (valueAnimator.getAnimatedFraction() >= 1f)
                    setProgress(progressVal);
                else
                    setProgressInPixels((Integer) valueAnimator.getAnimatedValue());
            }
        });

        animator.start();
    }

    /**
     * get the current progress value
     * @return
     */
    public int getProgress() {
        return progress;
    }

    /**
     * set the progress value
     * @param progress
     */
    public void setProgress(int progress) {
        // maxSec must not be zero, since it is a divisor here.
        this.progress = progress;
        int barWidth = getProgressBarWidth();
        // before layout the width is unknown, so onSizeChanged places the thumb later
        this.progressInPixels = barWidth > 0 ? barWidth * progress / maxSec : 0;
        updateThumbMatrixColor();
        invalidate();
    }

    /**
     * set the position of the progress in pixels
     * @param progressInPixels
     */
    private void setProgressInPixels(int progressInPixels) {
        this.progressInPixels = progressInPixels;
        // Seconds are derived back from pixels with integer division, so while the thumb moves
        // they can drop below the animated target. Example: a 300 px bar with max 181 turns a target of 90 into
        // 300*90/181 = 149 px, and 181*149/300 = 89 s is stored and shown as 1:29.
        progress = (maxSec * this.progressInPixels) / getProgressBarWidth();

        updateThumbMatrixColor();
        invalidate();
    }

    /**
     * pick the thumb color for the current progress when using the color matrix
     */
    private void updateThumbMatrixColor() {
        // if using color matrix
        if (useThumbMatrixColors) {
            // Entries are scanned in order and the first bound above the progress wins, so the
            // bounds must ascend. Example {{100,a},{200,b},{300,c}}: 50 gives a, 150 gives b, and
            // 350 gets c from the check after the loop.
            for (int[] thumbColor : thumbColors) {
                if (progress < thumbColor[0]) {
                    thumbPaint.setColor(thumbColor[1]);
                    break;
                }
            }

            // if above the last range, use the last color
            if (progress >= thumbColors[thumbColors.length - 1][0])
                thumbPaint.setColor(thumbColors[thumbColors.length - 1][1]);
        }
    }

    /**
     * get the progress bar width
     * @return
     */
    public float getProgressWidth() {
        return progressWidth;
    }

    /**
     * set the progress bar width
     * @param progressWidth
     */
    public void setProgressWidth(float progressWidth) {
        this.progressWidth = progressWidth;
        // The bar line is drawn with this paint's stroke width, and a new layout is requested
        // because the measured height includes it.
        progressPaint.setStrokeWidth(this.progressWidth);
        requestLayout();
    }

    /**
     * the maximum value that the progress bar can be set
     * @return
     */
    public int getMaxSec() {
        return maxSec;
    }

    /**
     * the maximum value that the progress bar can be set
     * @param maxSec
     */
    public void setMaxSec(int maxSec) {
        // Only the max changes and the stored pixel position is not recomputed, so set the max
        // before the progress.
        this.maxSec = maxSec;
        invalidate();
    }

    /**
     * get the radius of the thumb
     * @return
     */
    public float getThumbRadius() {
        return thumbRadius;
    }

    /**
     * set the radius of the thumb
     * @param thumbRadius
     */
    public void setThumbRadius(float thumbRadius) {
        // A radius larger than the pad pushes the pad out, so the thumb circle is not clipped at
        // either end.
        this.thumbRadius = thumbRadius;
        // keep the horizontal pad at least the thumb radius
        if (this.thumbRadius > getHorizontalPad())
            setHorizontalPad(this.thumbRadius);
        invalidate();
    }

    /**
     * get the thumb color
     * @return
     */
    public int getThumbColor() {
        return thumbColor;
    }

    /**
     * set the thumb color
     * @param thumbColor
     */
    public void setThumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
        thumbPaint.setColor(thumbColor);
        useThumbMatrixColors = false;
        invalidate();
    }

    /**
     * get the gap between the progress label
     * @return
     */
    public float getProgressTextPadding() {
        return progressTextPadding;
    }

    /**
     * set the gap between the progress label
     * @param progressTextPadding
     */
    public void setProgressTextPadding(float progressTextPadding) {
        this.progressTextPadding = progressTextPadding;
    }

    /**
     * get the text label size
     * @return
     */
    public float getTextSize() {
        return textSize;
    }

    /**
     * set the text label size
     * @param textSize
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        progressPaint.setTextSize(this.textSize);
        goalPaint.setTextSize(this.textSize);
        thumbPaint.setTextSize(this.textSize);
        invalidate();
    }

    /**
     * get the goal line width
     * @return
     */
    public float getGoalWidth() {
        return goalWidth;
    }

    /**
     * set the goal line width
     * @param goalWidth
     */
    public void setGoalWidth(float goalWidth) {
        this.goalWidth = goalWidth;
        goalPaint.setStrokeWidth(this.goalWidth);
        invalidate();
    }

    /**
     * get the goal outer length (the range outside the progress bar line)
     * @return
     */
    public float getGoalOuterLength() {
        return goalOuterLength;
    }

    /**
     * set the goal outer length (the range outside the progress bar line)
     * @param goalOuterLength
     */
    public void setGoalOuterLength(float goalOuterLength) {
        this.goalOuterLength = goalOuterLength;
    }

    /**
     * get the thumb padding for his label
     * @return
     */
    public float getThumbTextPadding() {
        return thumbTextPadding;
    }

    /**
     * set the thumb padding for his label
     * @param thumbTextPadding
     */
    public void setThumbTextPadding(float thumbTextPadding) {
        this.thumbTextPadding = thumbTextPadding;
    }

    /**
     * get the horizontal pad for this view
     * @return
     */
    public float getHorizontalPad() {
        return horizontalPad;
    }

    /**
     * set the horizontal pad for this view, not smaller than the thumb radius
     * @param horizontalPad
     */
    public void setHorizontalPad(float horizontalPad) {
        // The pad never drops below the thumb radius; setThumbRadius keeps the same rule from its
        // side.
        this.horizontalPad = this.thumbRadius > horizontalPad ? this.thumbRadius : horizontalPad;
        invalidate();
    }

    /**
     * get the line color
     * @return
     */
    public int getColor() {
        return color;
    }

    /**
     * set the line color
     * @param color
     */
    public void setColor(int color) {
        this.color = color;
        progressPaint.setColor(this.color);
        invalidate();
    }

    /**
     * get the goal line color
     * @return
     */
    public int getGoalColor() {
        return goalColor;
    }

    /**
     * set the goal line color
     * @param goalColor
     */
    public void setGoalColor(int goalColor) {
        this.goalColor = goalColor;
        goalPaint.setColor(this.goalColor);
        invalidate();
    }
}

/*
 * Draws up to three concentric ring gauges with a title and subtitle centered inside them. The
 * constructor prepares the paints, fills defaults, then reads XML attributes through the same
 * setters callers use. Those setters store values in arrays indexed 0 (outer) to 2 (inner) and
 * copy them into the matching Paint. onMeasure makes the view square and fits each ring's
 * rectangle inside the one around it; onDraw then sweeps each arc in proportion to that level's
 * progress between its min and max. Progress can be set directly or animated with a ValueAnimator
 * that calls setProgress on each frame, and optional threshold/color rows recolor the arc and
 * title as progress changes.
 */
package com.EvmeVan.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.EvmeVan.R;
import com.EvmeVan.util.Util;

import java.util.List;

/**
 * A circular progress bar with up to three nested rings, a title and a subtitle drawn in the center.
 */
public class CircularProgressBar extends View {
    // Default values
    private static final int DEFAULT_COLOR = Color.BLACK;
    private static final float DEFAULT_PROGRESS = 0f;
    /**
     * Passed through Util.convertToPixels in initDefaultProperties, but used unconverted as the
     * attribute fallback in init.
     */
    private static final float DEFAULT_STROKE_WIDTH = 2.5f;
    private static final float DEFAULT_BACKGROUND_STROKE_WIDTH = 1f;
    private static final int DEFAULT_BACKGROUND_COLOR = Color.GRAY;
    private static final int DEFAULT_PADDING = 0;
    private static final int DEFAULT_START_ANGLE = -90;
    private static final int DEFAULT_MAX_VALUE = 100;
    private static final int DEFAULT_MIN_VALUE = 0;
    /**
     * Size of every per-level array; the loops below run up to the smaller of this and
     * progressBarLevel.
     */
    private static final int MAX_PROGRESS_BARS = 3;
    // progress bar level
    public static final int OUTER_INDEX = 0;
    public static final int MIDDLE_INDEX = 1;
    public static final int INTERNAL_INDEX = 2;
    /**
     * Number of rings drawn and measured; it starts at 1 and is replaced by the progressBar_level
     * attribute in init.
     */
    private int progressBarLevel =1;
    // Properties of the main title
    private int titleTopPadding = 0;
    /**
     * Drawn only when non-empty. While autoUpdateTitle is set, setProgress overwrites it with the
     * integer progress of level updateTitleAccordingPB.
     */
    private String title = "";
    private int titleColor = Color.BLACK;
    private float titleSize = 36;
    private boolean isTitleBold = false;
    // Properties of the subtitle
    private int subtitleTopPadding = 0;
    private String subtitle = "";
    private int subtitleColor = Color.GRAY;
    private float subtitleSize = 24;
    private boolean isSubtitleBold = false;

    // flag to decide to update title according progress bar or not
    private boolean autoUpdateTitle = true;
    // progress bar index that update title
    private int updateTitleAccordingPB = 0;

    // Properties of the progress bars, index 0 for the outer circle,
    // index 1 for the middle circle, and index 2 for the inner
    private int[] minValue = new int[MAX_PROGRESS_BARS];
    /**
     * Each setProgress call clamps progress into [minValue, maxValue] of its level, and the sweep
     * and percent math divide by maxValue minus minValue.
     */
    private int[] maxValue = new int[MAX_PROGRESS_BARS];
    private float[] progress = new float[MAX_PROGRESS_BARS];
    private float[] strokeWidth = new float[MAX_PROGRESS_BARS];
    private float[] backgroundStrokeWidth = new float[MAX_PROGRESS_BARS];
    private int[] color = new int[MAX_PROGRESS_BARS];
    private int[] backgroundColor = new int[MAX_PROGRESS_BARS];
    private int[] padding = new int[MAX_PROGRESS_BARS];
    /**
     * Arc start in degrees as Canvas.drawArc takes them; the default -90 starts at twelve o'clock
     * and sweeps clockwise.
     */
    private int[] startAngle  = new int[MAX_PROGRESS_BARS];
    // Other global variables
    Paint titlePaint;
    Paint subtitlePaint;
    /**
     * Bounding ovals filled by onMeasure; each inner entry is derived from the entry before it.
     */
    private RectF[] rectF = new RectF[MAX_PROGRESS_BARS];
    /**
     * One background and one foreground paint per level; initPaints sets their style to STROKE,
     * and the width and color setters keep them in step with the arrays.
     */
    private Paint[] backgroundPaint = new Paint[]{new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG)};
    private Paint[] foregroundPaint = new Paint[]{new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG), new Paint(Paint.ANTI_ALIAS_FLAG)};
    // colors according to the percent of progress bar
    int[][] matrixColors;
    /**
     * Set by setMatrixColors and cleared by setColor; while true, setProgress picks the arc and
     * title color from matrixColors.
     */
    boolean useMatrixColors = false;



    /**
     * The constructor for the CircularProgressBar
     * @param context
     * @param attrs
     */
    public CircularProgressBar(Context context, AttributeSet attrs) {
        // Order matters: the paints must exist before the defaults and the attribute setters write
        // into them.
        super(context, attrs);

        // initializing the paints and the default properties
        initPaints();
        initDefaultProperties();

        // adding attributes
        init(context, attrs);
    }

    // Simple setMatrixColors function with an a int matrix
    public void setMatrixColors(int[][] colorsMatrix){
        // set colorsMatrix
        matrixColors = colorsMatrix;

        // for each progressbar level
        setForegroundColorWithoutInvalidate(OUTER_INDEX,matrixColors[0][1]);
        // Every row is a {percent threshold, color} pair; all three levels start with the color of
        // the first row, whatever their progress.
        setForegroundColorWithoutInvalidate(MIDDLE_INDEX,matrixColors[0][1]);
        setForegroundColorWithoutInvalidate(INTERNAL_INDEX,matrixColors[0][1]);

        // The flag is set only after the start colors are written, and
        // setForegroundColorWithoutInvalidate leaves it untouched, unlike setColor.
        useMatrixColors = true;

        // start drawing
        invalidate();
    }

    // Receive matrixcolors with a list of pairs
    public void setMatrixColors(List<Pair<Integer,Integer>> listColors){
        //set matrix colors
        matrixColors = new int[listColors.size()][2];
        // Copies each pair into a two-column row: first becomes the percent threshold and second
        // the color.
        int i=0;
        for(Pair<Integer,Integer> pair: listColors){
            matrixColors[i][0] = pair.first;
            matrixColors[i][1] = pair.second;
            ++i;
        }

        // for each progressbar level
        for(i=0;i<MAX_PROGRESS_BARS&&i<progressBarLevel;++i){
            // Only active levels get the first row's color. An empty list throws
            // ArrayIndexOutOfBoundsException here whenever at least one level is active.
            setForegroundColorWithoutInvalidate(i,matrixColors[0][1]);
        }
        useMatrixColors = true;

        // start drawing
        invalidate();
    }

    /**
     * Gives every level a fresh RectF and sets its paints to STROKE so rings are outlined, not
     * filled; the text paints center on x so drawTitles can pass the view's midpoint.
     */
    private void initPaints() {
        // creating the rects, the stroke paints and the text paints
        for(int i=0; i<MAX_PROGRESS_BARS; i++){
            rectF[i] = new RectF();
            foregroundPaint[i].setStyle(Paint.Style.STROKE);
            backgroundPaint[i].setStyle(Paint.Style.STROKE);
        }

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * progressBarLevel is still 1 here, so only the outer level gets these values; init then
     * assigns every field of all three levels from attributes or literal fallbacks.
     */
    private void initDefaultProperties(){
        for(int i=0;i<MAX_PROGRESS_BARS && i<progressBarLevel;++i){
            progress[i] = DEFAULT_PROGRESS;
            strokeWidth[i] = Util.convertToPixels(getContext(),DEFAULT_STROKE_WIDTH);
            backgroundStrokeWidth[i] = Util.convertToPixels(getContext(),DEFAULT_BACKGROUND_STROKE_WIDTH);
            color[i] = DEFAULT_COLOR;
            backgroundColor[i] = DEFAULT_BACKGROUND_COLOR;
            startAngle[i] = DEFAULT_START_ANGLE;
            padding[i] = DEFAULT_PADDING;
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // The styled values are read once; the finally block below recycles the TypedArray even if
        // a read throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, 0, 0);
        try {
            // add properties from attributes

            progressBarLevel = typedArray.getInt(               R.styleable.CircularProgressBar_progressBar_level,          progressBarLevel);

            title = typedArray.getString(                        R.styleable.CircularProgressBar_title);
            titleTopPadding = typedArray.getInt(                 R.styleable.CircularProgressBar_title_topPadding,           titleTopPadding);
            setTitleColor(typedArray.getInt(                     R.styleable.CircularProgressBar_title_color,                getTitleColor()));
            setTitleSize(typedArray.getDimension(                R.styleable.CircularProgressBar_title_size,                 getTitleSize()));
            setTitleBold(typedArray.getBoolean(                  R.styleable.CircularProgressBar_title_style,                isTitleBold()));

            subtitle = typedArray.getString(                     R.styleable.CircularProgressBar_subtitle);
            subtitleTopPadding = typedArray.getInt(              R.styleable.CircularProgressBar_subtitle_topPadding,        subtitleTopPadding);
            setSubtitleColor(typedArray.getInt(                  R.styleable.CircularProgressBar_subtitle_color,             getSubtitleColor()));
            setSubtitleSize(typedArray.getDimension(             R.styleable.CircularProgressBar_subtitle_size,              getSubtitleSize()));
            setSubtitleBold(typedArray.getBoolean(               R.styleable.CircularProgressBar_subtitle_style,             isSubtitleBold()));

            /******************** Progress Bar No.1 Properties ******************************/
            minValue[OUTER_INDEX] = typedArray.getInt(           R.styleable.CircularProgressBar_progressBar_1_minValue,0);
            // min and max are read before setProgress so that clamping uses this level's range.
            maxValue[OUTER_INDEX] = typedArray.getInt(           R.styleable.CircularProgressBar_progressBar_1_maxValue,100);
            setProgress(typedArray.getFloat(                     R.styleable.CircularProgressBar_progressBar_1_progress,     DEFAULT_PROGRESS),OUTER_INDEX);
            startAngle[OUTER_INDEX] = typedArray.getInt(         R.styleable.CircularProgressBar_progressBar_1_startAngle,   DEFAULT_START_ANGLE);
            padding[OUTER_INDEX] = typedArray.getInt(            R.styleable.CircularProgressBar_progressBar_1_padding,      0);
            setProgressBarWidth(OUTER_INDEX, typedArray.getDimension(R.styleable.CircularProgressBar_progressBar_1_width,     DEFAULT_STROKE_WIDTH));
            setBackgroundProgressBarWidth(OUTER_INDEX, typedArray.getDimension(R.styleable.CircularProgressBar_progressBar_1_backgroundWidth, DEFAULT_BACKGROUND_STROKE_WIDTH));
            setColor(OUTER_INDEX, typedArray.getInt(              R.styleable.CircularProgressBar_progressBar_1_color,        DEFAULT_COLOR));
            setBackgroundColor(OUTER_INDEX, typedArray.getInt(    R.styleable.CircularProgressBar_progressBar_1_backgroundColor, DEFAULT_BACKGROUND_COLOR));

            /******************** Progress Bar No.2 Properties ******************************/
            minValue[MIDDLE_INDEX] = typedArray.getInt(           R.styleable.CircularProgressBar_progressBar_2_minValue,0);
            maxValue[MIDDLE_INDEX] = typedArray.getInt(           R.styleable.CircularProgressBar_progressBar_2_maxValue,100);
            setProgress(typedArray.getFloat(                     R.styleable.CircularProgressBar_progressBar_2_progress,     DEFAULT_PROGRESS),MIDDLE_INDEX);
            startAngle[MIDDLE_INDEX] = typedArray.getInt(         R.styleable.CircularProgressBar_progressBar_2_startAngle,  DEFAULT_START_ANGLE);
            padding[MIDDLE_INDEX] = typedArray.getInt(            R.styleable.CircularProgressBar_progressBar_2_padding,     0);
            setProgressBarWidth(MIDDLE_INDEX, typedArray.getDimension(R.styleable.CircularProgressBar_progressBar_2_width,    DEFAULT_STROKE_WIDTH));
            setBackgroundProgressBarWidth(MIDDLE_INDEX, typedArray.getDimension(R.styleable.CircularProgressBar_progressBar_2_backgroundWidth, DEFAULT_BACKGROUND_STROKE_WIDTH));
            setColor(MIDDLE_INDEX, typedArray.getInt(              R.styleable.CircularProgressBar_progressBar_2_color,       DEFAULT_COLOR));
            setBackgroundColor(MIDDLE_INDEX, typedArray.getInt(    R.styleable.CircularProgressBar_progressBar_2_backgroundColor, DEFAULT_BACKGROUND_COLOR));

            /******************** Progress Bar No.3 Properties ******************************/
            minValue[INTERNAL_INDEX] = typedArray.getInt(           R.styleable.CircularProgressBar_progressBar_3_minValue,0);
            maxValue[INTERNAL_INDEX] = typedArray.getInt(           R.styleable.CircularProgressBar_progressBar_3_maxValue,100);
            setProgress(typedArray.getFloat(                     R.styleable.CircularProgressBar_progressBar_3_progress,     DEFAULT_PROGRESS),INTERNAL_INDEX);
            startAngle[INTERNAL_INDEX] = typedArray.getInt(         R.styleable.CircularProgressBar_progressBar_3_startAngle,  DEFAULT_START_ANGLE);
            padding[INTERNAL_INDEX] = typedArray.getInt(            R.styleable.CircularProgressBar_progressBar_3_padding,     0);
            setProgressBarWidth(INTERNAL_INDEX, typedArray.getDimension(R.styleable.CircularProgressBar_progressBar_3_width,    DEFAULT_STROKE_WIDTH));
            setBackgroundProgressBarWidth(INTERNAL_INDEX, typedArray.getDimension(R.styleable.CircularProgressBar_progressBar_3_backgroundWidth, DEFAULT_BACKGROUND_STROKE_WIDTH));
            setColor(INTERNAL_INDEX, typedArray.getInt(              R.styleable.CircularProgressBar_progressBar_3_color,       DEFAULT_COLOR));
            setBackgroundColor(INTERNAL_INDEX, typedArray.getInt(    R.styleable.CircularProgressBar_progressBar_3_backgroundColor, DEFAULT_BACKGROUND_COLOR));

        } finally {
            // Recycling returns the TypedArray to the system pool, so it must not be read after
            // this line.
            typedArray.recycle();
        }

    }

    /**
     * Each active level draws its full background oval first and then the foreground arc over it.
     */
    private void drawProgressbar(Canvas canvas){
        // drawing the Circle for each progressbar level
        for(int i=0;i<MAX_PROGRESS_BARS&&i<progressBarLevel;++i) {

            // Draw the background
            canvas.drawOval(rectF[i], backgroundPaint[i]);
            // Draw the progress bar relative to its min value
            float angle = 360 * ((progress[i]-minValue[i])/(maxValue[i]-minValue[i]));
            // Example: min 0, max 100, progress 25 gives 360 * (25 / 100) = 90 degrees, so with
            // start -90 the arc runs from twelve to three o'clock. The subtraction yields a float,
            // so the division is not truncated.
            canvas.drawArc(rectF[i], startAngle[i], angle, false, foregroundPaint[i]);
        }

    }

    /**
     * Positions text relative to the canvas center, not to the ring rectangles.
     */
    private void drawTitles(Canvas canvas) {
        // Calculating the position of the text
        final int xPos = canvas.getWidth() / 2;
        // Centering vertically in the canvas
        int yPos = (int) (canvas.getHeight() / 2 - ((titlePaint.descent() + titlePaint.ascent()) / 2)) ;

        // moving the title up to leave room for the subtitle
        if (!TextUtils.isEmpty(subtitle)) {
            // Example: canvas height 200, ascent -30, descent 8 gives yPos = 100 + 11 = 111; a
            // subtitle of size 24 with padding 0 lifts it by 12 to 99.
            yPos = (int) (yPos - (subtitleSize/2 + subtitleTopPadding/2));
        }

        // The subtitle is drawn below the title
        if (!TextUtils.isEmpty(title)){
            canvas.drawText(title, xPos, yPos + titleTopPadding, titlePaint);
        }
        if (!TextUtils.isEmpty(subtitle)) {
            // The subtitle baseline sits half a title size below the shifted title: 99 + 0 + 36 /
            // 2 = 117 in the example above.
            canvas.drawText(subtitle, xPos, yPos + subtitleTopPadding + titleSize / 2, subtitlePaint);
        }
    }

    /**
     * On Draw events
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Rings are drawn before the text so the title and subtitle appear on top.
        super.onDraw(canvas);
        // drawing the progress bars
        drawProgressbar(canvas);
        // Draw the text
        drawTitles(canvas);
    }

    /**
     * Measure events to set the view size
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Recomputes the ring rectangles on every measure pass, so stroke and padding changes on
        // the outer level go through requestLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // calculate rect for each progress bar
        for(int i=0;i<MAX_PROGRESS_BARS&&i<progressBarLevel;++i){
            // Update the rect for each progress bar according to different stroke width and padding
            float highStroke = strokeWidth[i]>backgroundStrokeWidth[i]?strokeWidth[i]:backgroundStrokeWidth[i];
            // The outer ring is handled first because every inner rectangle is derived from
            // rectF[i - 1] in this same loop.
            if( i == OUTER_INDEX){
                int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
                int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
                // A zero size falls back to the raw measure spec int.
                height = height==0?heightMeasureSpec:height;
                width = width==0?widthMeasureSpec:width;
                // The view is forced square using the smaller measured side, so the rings are
                // circles.
                int min = Math.min(width, height);
                // The view is made square using the smaller side, so each ring's bounding box is a
                // square and the ring is a circle.
                this.setMeasuredDimension(min, min);
                // Inset by half the thicker of the two strokes so the stroke stays inside the
                // view. Example: side 200, strokes 10 and 4, padding 0 gives 5..195.
                rectF[i].set(highStroke / 2f + padding[OUTER_INDEX], highStroke / 2f + padding[OUTER_INDEX], min - highStroke / 2f - padding[OUTER_INDEX], min - highStroke / 2f - padding[OUTER_INDEX]);

            }else{
                float pbLeft =rectF[i-1].left;
                float pbRight =rectF[i-1].right;
                float pbTop =rectF[i-1].top;
                float pbBottom =rectF[i-1].bottom;
                float pbHighStroke = strokeWidth[i-1]>backgroundStrokeWidth[i-1]?strokeWidth[i-1]:backgroundStrokeWidth[i-1];
                // Inset by half the outer ring's thicker stroke, half this ring's, and this ring's
                // padding. Example: outer 5..195 with stroke 10, this stroke 6, padding 2 gives
                // 15..185.
                rectF[i].set(pbHighStroke / 2f + pbLeft + highStroke /2f + padding[i], pbHighStroke / 2f + pbTop + highStroke / 2f + padding[i] ,
                        pbRight - pbHighStroke /2f - highStroke / 2f - padding[i] , pbBottom - pbHighStroke / 2f - highStroke / 2f - padding[i]);
            }

        }
    }

    /**
     * Returns the progress values of all progress bar levels
     * @return
     */
    public float[] getProgress() {
        // Returns the internal array itself, so writes through it change the drawn state without
        // invalidating.
        return progress;
    }

    public float getProgress(int level) {
        return progress[level];
    }

    /**
     * Central progress path, also driven by every animation frame. maxValue must exceed minValue
     * for the level when matrix colors are on, since equal values make the integer division throw
     * ArithmeticException.
     */
    public void setProgress(float progress, int pbLevel) {

        // Validations
        if(progress<minValue[pbLevel]) progress = minValue[pbLevel];
        // Clamping keeps the sweep between 0 and 360 degrees, e.g. 150 on a 0..100 level is stored
        // as 100.
        if(progress>maxValue[pbLevel]) progress = maxValue[pbLevel];

        // Changing progress
        this.progress[pbLevel] = progress;

        // Should the title be updated?
        if (isAutoUpdateTitle()) {
            // The title follows level updateTitleAccordingPB, not pbLevel, and the fractional part
            // is truncated: 42.7 shows as "42".
            title = String.valueOf((int) this.progress[updateTitleAccordingPB]);
        }

        // updating color according to percent progress and matrixColors
        if(useMatrixColors) {
            // Example: min 0, max 200, progress 50 gives (int)(50 * 100) / 200 = 25 percent.
            int percent = ((int) ((progress-minValue[pbLevel]) * 100.0f)) / (maxValue[pbLevel]-minValue[pbLevel]);
            // The first row whose threshold is at least the percent wins, so rows are read in
            // order; with thresholds 30, 70, 100 a percent of 25 takes the first color.
            for (int[] matrixColor : matrixColors) {
                if (percent <= matrixColor[0]) {
                    foregroundPaint[pbLevel].setColor(matrixColor[1]);
                    titlePaint.setColor(matrixColor[1]);
                    break;
                }
            }
            // A percent above the last threshold falls back to the last row's color.
            if(percent > matrixColors[matrixColors.length-1][0]){
                foregroundPaint[pbLevel].setColor(matrixColors[matrixColors.length-1][1]);
                titlePaint.setColor(matrixColors[matrixColors.length-1][1]);
            }
        }
        // All fields are set
        invalidate();
    }

    /**
     * Same steps as setProgress, but every matrix color gets its alpha replaced by the given value
     * (0 to 255) via ColorUtils; without matrix colors the alpha is ignored.
     */
    public void setProgressWithTransparency(float progress, int pbLevel, int alpha) {

        // Validations
        if(progress<minValue[pbLevel]) progress = minValue[pbLevel];
        if(progress>maxValue[pbLevel]) progress = maxValue[pbLevel];

        // Changing progress
        this.progress[pbLevel] = progress;

        // Should the title be updated?
        if (isAutoUpdateTitle()) {
            title = String.valueOf((int) this.progress[updateTitleAccordingPB]);
        }

        // updating color according to percent progress and matrixColors
        if(useMatrixColors) {
            // Same integer percent as in setProgress, with the same divide-by-zero case when min
            // equals max.
            int percent = ((int) ((progress-minValue[pbLevel]) * 100.0f)) / (maxValue[pbLevel]-minValue[pbLevel]);
            for (int[] matrixColor : matrixColors) {
                if (percent <= matrixColor[0]) {
                    foregroundPaint[pbLevel].setColor(ColorUtils.setAlphaComponent(matrixColor[1],alpha));
                    titlePaint.setColor(ColorUtils.setAlphaComponent(matrixColor[1],alpha));
                    break;
                }
            }
            if(percent > matrixColors[matrixColors.length-1][0]){
                foregroundPaint[pbLevel].setColor(ColorUtils.setAlphaComponent(matrixColors[matrixColors.length-1][1],alpha));
                titlePaint.setColor(ColorUtils.setAlphaComponent(matrixColors[matrixColors.length-1][1],alpha));
            }
        }
        // All fields are set
        invalidate();
    }

    /**
     * The array needs one entry per active level, up to three; each call clamps and redraws its
     * own level.
     */
    public void setProgress(float[] progress) {
        for(int i=0;i<MAX_PROGRESS_BARS&&i<progressBarLevel;++i){
            setProgress(progress[i],i);
        }
        // All fields are set
        invalidate();
    }

    public float[] getProgressBarWidth() {
        return strokeWidth;
    }

    /**
     * Only the outer ring's rectangle depends on the view size, so its width change requests a new
     * layout; other levels only request a redraw, and their rectangles keep the values from the
     * last measure pass.
     */
    public void setProgressBarWidth(int level, float progressBarWidth) {
        this.strokeWidth[level] = progressBarWidth;
        foregroundPaint[level].setStrokeWidth(progressBarWidth);
        if(level == OUTER_INDEX) {
            requestLayout();
        }else{
            invalidate();
        }
    }

    public float[] getBackgroundProgressBarWidth() {
        return this.backgroundStrokeWidth;
    }

    /**
     * Follows the same layout rule as setProgressBarWidth, since the thicker of the two strokes
     * sets the inset.
     */
    public void setBackgroundProgressBarWidth(int level, float backgroundProgressBarWidth) {
        this.backgroundStrokeWidth[level] = backgroundProgressBarWidth;
        backgroundPaint[level].setStrokeWidth(backgroundProgressBarWidth);
        if(level == OUTER_INDEX) {
            requestLayout();
        }else{
            invalidate();
        }
    }

    /**
     * Returns the internal array; it holds the last color set by setColor, setMatrixColors or
     * setForegroundColorWithoutInvalidate, not the matrix colors chosen later by setProgress.
     */
    public int[] getColor() {
        return color;
    }

    public void setColor(int level, int color) {
        // Any explicit color turns matrix coloring off for all levels, not only this one.
        useMatrixColors = false;
        this.color[level] = color;
        foregroundPaint[level].setColor(color);
        invalidate();
    }

    public int[] getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Takes a level and so overloads, rather than overrides, View.setBackgroundColor(int).
     */
    public void setBackgroundColor(int level, int backgroundColor) {
        this.backgroundColor[level] = backgroundColor;
        backgroundPaint[level].setColor(backgroundColor);
        invalidate();
    }

    /**
     * Lets setMatrixColors set several levels and then call invalidate once, without clearing
     * useMatrixColors as setColor would.
     */
    private void setForegroundColorWithoutInvalidate(int level, int color){
        this.color[level] = color;
        foregroundPaint[level].setColor(color);
    }

    /*
    * Sets the progress of a progressbar level, animating it with transparency
     */
    public void setProgressWithAnimationAndFade(float progress, final int duration, final int index) {
        // Uses AccelerateDecelerateInterpolator, so the change starts and ends slowly.
        setProgressWithAnimationAndFade(progress, duration, index, new AccelerateDecelerateInterpolator());
    }

    /*
    * Sets the progress of a progressbar level, animating it
     */
    public void setProgressWithAnimation(float progress, int index) {
        // Runs for 1000 milliseconds.
        setProgressWithAnimation(progress, 1000, index);
    }

    public void setProgressWithAnimation(float progress, final int duration, final int index) {
        setProgressWithAnimation(progress, duration, index, new AccelerateDecelerateInterpolator());
    }

    public void setProgressWithAnimation(float progress, final int duration, final int index, Interpolator interpolator) {
        // The animation always starts from the level's minValue, not from its current progress.
        ValueAnimator animator = ValueAnimator.ofFloat(minValue[index],progress);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through setProgress, so clamping, title updates and matrix
                // colors apply on every step.
                setProgress((float) animation.getAnimatedValue(), index);
            }
        });
        animator.start();
    }

    public void setProgressWithAnimationAndFade(final float progress, final int duration, final int index, Interpolator interpolator) {
        // Also starts from minValue, so the fade restarts from its lowest alpha.
        ValueAnimator animator = ValueAnimator.ofFloat(minValue[index], progress);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The captured progress is the target the alpha is measured against, not the
                // stored progress.
                float animProgress = (float) animation.getAnimatedValue();
                // alpha grows with the animated share of the target progress
                float animPercent = (animProgress - minValue[index] + 10) * 100.0f / (progress - minValue[index] + 10);
                // Example: min 0, target 90: the first frame gives 10 * 100 / 100 = 10 percent,
                // alpha 25; the last gives 100 percent, alpha 255. The +10 makes the divisor 10
                // rather than 0 when the target equals min.
                int animAlpha = (int) (255.0f * animPercent / 100);
                setProgressWithTransparency(animProgress, index, animAlpha);
            }
        });
        animator.start();
    }

    /**
     * Only raises the stored progress into the new range; the title and matrix colors are not
     * recomputed until the next setProgress.
     */
    public void setMinValue(int minValue, int pbLevel){
        this.minValue[pbLevel] = minValue;
        if(progress[pbLevel] < minValue)    progress[pbLevel] = minValue;
        invalidate();
    }
    /**
     * Mirror of setMinValue: progress above the new max is lowered to it, with no title or color
     * update.
     */
    public void setMaxValue(int maxValue, int pbLevel){
        this.maxValue[pbLevel] = maxValue;
        if(progress[pbLevel] > maxValue)    progress[pbLevel] = maxValue;
        invalidate();
    }
    /**
     * With autoUpdateTitle on, the next setProgress replaces this text.
     */
    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    /**
     * Sets the text of the subtitle
     * @param title
     */
    public void setSubtitle(String title) {
        this.subtitle = title;
        invalidate();
    }

    public boolean isTitleBold() {
        return isTitleBold;
    }

    /**
     * Passing false stores the flag but leaves the paint's current typeface in place.
     */
    public void setTitleBold(boolean titleBold) {
        this.isTitleBold = titleBold;
        if(titlePaint == null) {
            initPaints();
        }
        // DEFAULT_BOLD replaces any typeface set on the paint before.
        if(this.isTitleBold) {
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        invalidate();
    }

    public boolean isSubtitleBold() {
        return isSubtitleBold;
    }

    public void setSubtitleBold(boolean subtitleBold) {
        if(subtitlePaint == null) {
            initPaints();
        }
        this.isSubtitleBold = subtitleBold;
        if(this.isSubtitleBold) {
            subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        invalidate();
    }

    public boolean isAutoUpdateTitle() {
        return autoUpdateTitle;
    }

    /**
     * No redraw is requested; the flag takes effect on the next setProgress.
     */
    public void setAutoUpdateTitle(boolean autoUpdateTitle) {
        this.autoUpdateTitle = autoUpdateTitle;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        // initPaints runs only when the paint is absent and also recreates every ring rectangle
        // and stroke paint style.
        if(titlePaint == null) {
            initPaints();
        }
        this.titleColor = titleColor;
        titlePaint.setColor(titleColor);
        invalidate();
    }

    public float getTitleSize() {
        return titleSize;
    }

    /**
     * The size is in pixels; init passes it from TypedArray.getDimension. drawTitles also uses it
     * to place the subtitle below the title.
     */
    public void setTitleSize(float titleSize) {
        if(titlePaint == null) {
            initPaints();
        }
        this.titleSize = titleSize;
        titlePaint.setTextSize(titleSize);
        invalidate();
    }

    public int getSubtitleColor() {
        return subtitleColor;
    }

    public void setSubtitleColor(int subtitleColor) {
        if(subtitlePaint == null) {
            initPaints();
        }
        this.subtitleColor = subtitleColor;
        subtitlePaint.setColor(subtitleColor);
        invalidate();
    }

    public float getSubtitleSize() {
        return subtitleSize;
    }

    /**
     * Also used by drawTitles to raise the title by half this size when a subtitle is shown.
     */
    public void setSubtitleSize(float subtitleSize) {
        if(subtitlePaint == null) {
            initPaints();
        }
        this.subtitleSize = subtitleSize;
        subtitlePaint.setTextSize(subtitleSize);
        invalidate();
    }

}

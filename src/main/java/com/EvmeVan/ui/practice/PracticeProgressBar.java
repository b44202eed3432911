package com.EvmeVan.ui.practice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.EvmeVan.R;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Progress bar that marks the questions as points, used in practice and in debrief.
 *
 */
public class PracticeProgressBar extends ProgressBar {

    private Paint paint;

    private Paint borderPaint;

    private Paint textPaint;

    private Paint circlePaint;

    /**
     * Null until setNumberQuestions runs; onDraw unboxes it, so drawing before that call throws a
     * NullPointerException.
     */
    private Integer questionsNumber;

    private boolean toShowPoints = false;

    /**
     * Filled in onDraw and read by the touch listener to hit-test points; reallocated on every
     * draw.
     */
    private float[] pointsX;

    private float[] pointsY;

    private int currentQuestionIndex;

    // Holds the status of solved questions for this attempt
    private Map<Integer, Boolean> questionsStatus = new HashMap<Integer, Boolean>();

    // List of the attempts, only in case we are in the debrief, otherwise will be null
    private List<Attempt> attempts;

    public interface OnPointClickListener {
        /**
         * Perform action when a point on the progressbar is clicked
         * @param pointIndex the index of the point
         */
        void onPointClick(int pointIndex);
    }

    public PracticeProgressBar(Context context) {
        super(context);
        init();
    }

    public PracticeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PracticeProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int circleRadius2;
        // Spacing comes from the progress drawable's bounds rather than the view width, so points
        // line up with the drawn track.
        int height = getProgressDrawable().getBounds().height();
        int width = getProgressDrawable().getBounds().width();
        float space;
        float startX;
        float cx;
        int cy;

        // With one question the only point sits at startX. Otherwise the points span the track
        // width: width 600 with 5 questions gives space 150 and points at startX + 0, 150, 300,
        // 450, 600.
        if (questionsNumber == 1) {
            space = 0;
        } else {
            space = (float) width / (questionsNumber - 1);
        }
        cy = getPaddingTop() + height / 2;
        // The first point is shifted right from the left padding by half the track height.
        startX = getPaddingLeft() + height / 2.0f;
        cx = startX;

        // Set border
        borderPaint.reset();
        // The paints are reused across draws, so they are reset before being set up again.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Util.convertToPixels(1));
        borderPaint.setAntiAlias(true);

        // Set text
        textPaint.reset();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStrokeWidth(Util.convertToPixels(1));
        textPaint.setTextSize(Util.convertToPixels(16));

        pointsX = new float[questionsNumber];
        pointsY = new float[questionsNumber];

        for (int i = 0; i < questionsNumber; i++) {
            paint.reset();

            // Default point is 4px-dp fill and ring; the current point gets a 3 dp fill, a 10 dp
            // ring and a filled 10 dp circle behind it.
            int circleRadius1 = Util.convertToPixels(4);
            circleRadius2 = Util.convertToPixels(4);

            // Set default points color
            borderPaint.setColor(getResources().getColor(R.color.darken));
            paint.setColor(getResources().getColor(R.color.sky));

            // Check if current question is being showed
            if (toShowPoints && i == currentQuestionIndex) {
                paint.setColor(getResources().getColor(R.color.highlight));
                circleRadius2 = Util.convertToPixels(3);
                circleRadius1 = Util.convertToPixels(10);
                borderPaint.setColor(getResources().getColor(R.color.sky));

                // Set circle around active point
                circlePaint.reset();
                circlePaint.setColor(getResources().getColor(R.color.dark));
                if (attempts != null) {
                    circlePaint.setColor(getResources().getColor(R.color.dark_gray));
                }
                // Drawn before the point itself so it sits underneath.
                canvas.drawCircle(cx, cy, circleRadius1, circlePaint);
            }

            // Set text points color
            textPaint.setColor(getResources().getColor(R.color.sky));

            // If it's a practice set grey to unsolved questions
            if (toShowPoints) {
                // A question with no stored status counts as unsolved, the same as false.
                if (i != currentQuestionIndex &&
                        (!questionsStatus.containsKey(i) || !questionsStatus.get(i))) {
                    paint.setColor(getResources().getColor(R.color.darken));
                    borderPaint.setColor(getResources().getColor(R.color.primary_dark));
                    textPaint.setColor(getResources().getColor(R.color.primary_dark));
                }
            }

            // Set colors for debrief
            if (attempts != null) {
                // Applied after the practice colors, so in debrief these win.
                textPaint.setColor(getResources().getColor(R.color.lighter_gray));
                if (attempts.get(i).is_answered.getValue()) {
                    borderPaint.setColor(getResources().getColor(R.color.darken));
                    // A null is_correct on an answered attempt is drawn red, the same as wrong.
                    if (attempts.get(i).is_correct.getValue() != null && attempts.get(i).is_correct.getValue()) {
                        paint.setColor(getResources().getColor(R.color.green_light));
                    } else {
                        paint.setColor(getResources().getColor(R.color.red));
                    }
                } else {
                    paint.setColor(getResources().getColor(R.color.darken));
                    borderPaint.setColor(getResources().getColor(R.color.lighter_gray));
                    if (i == currentQuestionIndex) {
                        paint.setColor(getResources().getColor(R.color.lighter_gray));
                    }
                }
                if (i == currentQuestionIndex) {
                    borderPaint.setColor(getResources().getColor(R.color.lighter_gray));
                }
            }

            // Draw all points when points are shown, otherwise only the first and last
            if (i == 0 || i == questionsNumber - 1 || toShowPoints) {
                // With points hidden only the first and last are drawn, and only their positions
                // are recorded.
                canvas.drawCircle(cx, cy, circleRadius2, paint);
                canvas.drawCircle(cx, cy, circleRadius1, borderPaint);
                pointsX[i] = cx;
                pointsY[i] = cy;
            }

            // Numbers are drawn at half the point's y, inside the doubled top padding that init
            // sets when points are shown.
            if (toShowPoints) {
                // 2 is just to set the vertical position
                canvas.drawText(String.valueOf(i + 1), cx, cy / 2, textPaint);
            }

            cx += space;
        }
    }

    /**
     * Sets if to show the round points.
     * @param newShowPoints if to show or not
     */
    public void showPoints(boolean newShowPoints) {
        toShowPoints = newShowPoints;

        // Reset drawable
        init();
    }

    /**
     * Sets the number of questions in the bar.
     * The maximum size of the progress bar is defined using R.string.maxQuestionsInProgressBar.
     * Beyond this maximum value the progress bar will be scrollable.
     *
     * @param number the number of questions
     */
    public void setNumberQuestions(int number) {
        // Max is number - 1 so progress values 0 to number - 1 map to the question indexes, and
        // the last index fills the bar.
        setMax(number - 1);
        questionsNumber = number;
        int progressbarWidth = getResources().getDisplayMetrics().widthPixels;
        // The resource must hold a plain integer; anything else throws a NumberFormatException.
        int maxQuestionsForProgressBar = Integer.valueOf(getResources().getString(R.string.maxQuestionsInProgressBar));

        if (questionsNumber > maxQuestionsForProgressBar) {
            // Calculate a width that will create a scrollable bar, keeping each point
            // (screen width / max questions) away from the next
            int questionSegment = progressbarWidth / maxQuestionsForProgressBar;
            // Example: screen 1080 px and a maximum of 10 give segments of 108 px; 25 questions
            // give a width of 26 × 108 = 2808 px.
            progressbarWidth = (number + 1) * questionSegment;
        }

        // Needs existing layout params, so call this after the view has been given them.
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.width = progressbarWidth;
        this.setLayoutParams(params);
    }

    /**
     * Updates the location of the current question.
     * @param index new location index
     */
    public void setCurrentQuestion(int index) {
        setProgress(index);
        currentQuestionIndex = index;
        invalidate();
    }

    /**
     * Register a listener to detect when a point in the progress bar is clicked.
     * @param listener the listener to notify
     */
    public void setOnPointClickListener(@NonNull final OnPointClickListener listener) {
        // Each point gets a square hit box 30 dp out on every side; where boxes overlap, the
        // lowest index wins.
        final int radius = Util.convertToPixels(30);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!toShowPoints) {
                    return false;
                }

                // DOWN is consumed so the following UP reaches this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();

                    for (int i = 0; i < questionsNumber; i++) {
                        if (x < pointsX[i] + radius && x > pointsX[i] - radius &&
                               y > pointsY[i] - radius && y <  pointsY[i] + radius) {
                            listener.onPointClick(i);
                            return true;
                        }
                    }
                    // An UP that misses every point is still consumed.
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * @return if the points interval is being showed
     */
    public boolean isShowPoints() {
        return toShowPoints;
    }

    /**
     * Sets the status of a question as being solved or not.
     * @param index the index of the question inside attempts
     * @param isSolved true if the question was solved, false otherwise
     */
    public void setQuestionStatus(int index, boolean isSolved) {
        questionsStatus.put(index, isSolved);
    }

    /**
     * Sets debrief attempts to be shown in the progress bar, only in Debreif activity
     */
    public void setDebrief(List<Attempt> newAttempts) {
        attempts = newAttempts;
        // Fills the bar completely in debrief when the attempt count equals the question count.
        setProgress(attempts.size() - 1);

        // Use a plain color drawable for the progress
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(getResources().getColor(R.color.lighter_gray));
        setProgressDrawable(colorDrawable);

        invalidate();
    }

    /**
     * Called from every constructor and from showPoints; it replaces all paints and the progress
     * drawable.
     */
    private void init() {
        int padding = Util.convertToPixels(20);
        int paddingTop = padding;

        if (toShowPoints) {
            // Extra top padding leaves room for the numbers drawn above the points.
            paddingTop = padding * 2;
        }

        setPadding(padding, paddingTop, padding, padding);

        if (toShowPoints) {
            // Draw progress as a plain colored bar
            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setColor(getResources().getColor(R.color.primary_dark));
            setProgressDrawable(colorDrawable);
        } else {
            // Draw progress with the practice drawable
            Drawable progressDrawable = getResources().getDrawable(R.drawable.progressbar_practice);
            setProgressDrawable(progressDrawable);
        }

        paint = new Paint();
        borderPaint = new Paint();
        textPaint = new Paint();
        circlePaint = new Paint();

        invalidate();
    }
}

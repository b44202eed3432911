/*
 * Provides a vertical layout of a top title, a horizontal ProgressBar and a bottom title. Callers
 * give progress in a logical range, 0 to 100 by default. The bar's max is kept equal to the view's
 * width in pixels, so each logical value is converted to a pixel value ("fixed" progress) and
 * back. Title text comes from an OnTitleChangeListener, and each title is shifted horizontally to
 * follow the end of the filled part. Progress can be set at once or animated, and starting a new
 * animation cancels the previous one.
 */
package com.EvmeVan.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.util.Util;

import java.util.Arrays;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class AdvancedProgressBar extends LinearLayout{

    /**
     * Both methods receive the logical progress; returning null or empty leaves that title's
     * current text unchanged.
     */
    public interface OnTitleChangeListener{
        String onTopTitleChange(int progress);
        String onBottomTitleChange(int progress);
    }

    /**
     * Height of the bar, converted to pixels with Util.convertToPixels before it is applied.
     */
    private static final int PROGRESS_BAR_HEIGHT = 10;
    /**
     * Logical range used by setProgress; values outside it are ignored.
     */
    private int minValue, maxValue;
    private ProgressBar progressBar;
    private TextView topTitle, bottomTitle;
    private OnTitleChangeListener titleChangeListener;
    /**
     * The running animation, kept so the next animated call can cancel it before starting its own.
     */
    private ValueAnimator progressAnimator;

    public AdvancedProgressBar(Context context) {
        super(context);
        init(context);
    }

    public AdvancedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdvancedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context){
        setOrientation(VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        topTitle = new TextView(context);
        bottomTitle = new TextView(context);
        // The order of addView sets the vertical order: top title, bar, bottom title.
        addView(topTitle);
        addView(progressBar);
        addView(bottomTitle);

        // the bar's max follows the view width, so progress is measured in pixels
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass but acts only when the width changes, rescaling the
                // pixel progress in proportion. For example, 150 of 300 becomes 300 of 600. The
                // long cast keeps the multiplication from overflowing int.
                int oldMax = progressBar.getMax();
                int newMax = getWidth();
                if (newMax != oldMax){
                    int scaled = oldMax > 0 ? (int)((long)progressBar.getProgress() * newMax / oldMax) : 0;
                    progressBar.setMax(newMax);
                    setFixedProgress(scaled);
                }
            }
        });

        setProgressBarHeight(Util.convertToPixels(context, PROGRESS_BAR_HEIGHT));
        setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.rounded_progress_bar));

        // The 0 to 100 default also makes the default top title add a percent sign.
        setLimits(0, 100);

        topTitle.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        bottomTitle.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        setTextColor(ContextCompat.getColor(context, R.color.highlight));
        setTextSize(12);

        setTitleChangeListener(new OnTitleChangeListener() {
            @Override
            public String onTopTitleChange(int progress) {
                // Shows "40%" for the range 0 to 100 and a plain number like "7" otherwise; the
                // empty bottom title keeps its current text.
                return minValue == 0 && maxValue == 100 ? progress+"%" : String.valueOf(progress);
            }

            @Override
            public String onBottomTitleChange(int progress) {
                return "";
            }
        });
    }

    public void setLimits(int minValue, int maxValue){
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Titles are updated before the bar because setFixedProgress measures the current title text
     * to position it.
     */
    public synchronized void setProgress(int progress){
        if (progress < minValue || progress > maxValue){
            return;
        }
        changeTitles(progress);
        setFixedProgress(getFixedProgress(progress));
    }

    /**
     * Animates in pixel space from the bar's current position, so an interrupted animation
     * continues from where it stopped. Each frame converts back to a logical value for the titles.
     */
    public synchronized void setProgress(int progress, int duration){
        if (progress < minValue || progress > maxValue){
            return;
        }
        if (progressAnimator != null){
            progressAnimator.cancel();
        }
        int endProgress = getFixedProgress(progress);
        ValueAnimator animator = ValueAnimator.ofInt(progressBar.getProgress(), endProgress);
        progressAnimator = animator;
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int fixedProgress = (int)animation.getAnimatedValue();
                int normalProgress = getProgressFromFixedProgress(fixedProgress);
                changeTitles(normalProgress);
                setFixedProgress(fixedProgress);
            }
        });
        animator.start();
    }

    public void setProgressDrawable(Drawable drawable){
        progressBar.setProgressDrawable(drawable);
    }

    public void setTextColor(int color){
        topTitle.setTextColor(color);
        bottomTitle.setTextColor(color);
    }

    public void setTextSize(int textSize){
        topTitle.setTextSize(textSize);
        bottomTitle.setTextSize(textSize);
    }

    /**
     * A null listener hides both titles and a non-null one shows them.
     */
    public void setTitleChangeListener(OnTitleChangeListener titleChangeListener){
        this.titleChangeListener = titleChangeListener;
        if (titleChangeListener != null){
            topTitle.setVisibility(VISIBLE);
            bottomTitle.setVisibility(VISIBLE);
        } else {
            topTitle.setVisibility(GONE);
            bottomTitle.setVisibility(GONE);
        }
    }

    public TextView getTopTitle() {
        return topTitle;
    }

    public TextView getBottomTitle() {
        return bottomTitle;
    }

    public void setProgressBarHeight(int height){
        progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    /**
     * Computes barMax * (progress - min) / (max - min) with integer division; with a width of 300
     * and a range of 0 to 100, 40 gives 120. It returns 0 when maxValue is not positive.
     */
    private int getFixedProgress(int progress){
        return maxValue > 0 ? (progressBar.getMax() * (progress-minValue)) / (maxValue-minValue) : 0;
    }

    private int getProgressFromFixedProgress(int fixedProgress){
        // Computes the inverse, rounded up, so 120 maps back to 40 and 121 maps to 41; any partial
        // step shows the next logical value.
        return maxValue > 0 ? (int)Math.ceil((float)fixedProgress*(maxValue-minValue)/progressBar.getMax())+minValue : 0;
    }

    private synchronized void changeTitles(int progress){
        if (titleChangeListener != null){
            String topTitle = titleChangeListener.onTopTitleChange(progress);
            if (!TextUtils.isEmpty(topTitle)){
                this.topTitle.setText(topTitle);
            }
            String bottomTitle = titleChangeListener.onBottomTitleChange(progress);
            if (!TextUtils.isEmpty(bottomTitle)){
                this.bottomTitle.setText(bottomTitle);
            }
        }
    }

    private synchronized void setFixedProgress(int fixedProgress){
        progressBar.setProgress(fixedProgress);

        // keep each title near the progress end while staying inside the view
        for (TextView t : Arrays.asList(topTitle, bottomTitle)){
            float width = t.getPaint().measureText(t.getText().toString());
            float place = fixedProgress-width/3;
            if (place > getWidth()-width){
                place = getWidth()-width;
            }
            if (place < 0){
                place = 0;
            }
            t.setTranslationX(place);
        }
    }
}

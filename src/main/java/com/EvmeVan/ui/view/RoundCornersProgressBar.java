/*
 * Draws a rounded horizontal bar along the bottom of its area, filled from the left in proportion
 * to a percentage, with the percentage as text anchored at the fill's right edge. Attributes from
 * XML go through the public setters. Any setter that changes a color, stroke width or text size
 * rebuilds all four paints, because each paint keeps its own copy of these values. The measured
 * height leaves room for the bar and the text, and the value can be set at once or animated to a
 * target.
 */
package com.EvmeVan.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.EvmeVan.R;

public class RoundCornersProgressBar extends View {

	private Paint backgroundPaint;
    private Paint strokePaint;
	private Paint barPaint;
	private Paint textPaint;
	
	/**
	 * These defaults match the fallbacks passed in initAttributes, so a missing attribute and an
	 * untouched field agree.
	 */
	private float barHeight = 15;
	
	/**
	 * Read as a percent: onDraw maps 0 to an empty fill and 100 to the full width, and values
	 * outside that range are drawn as given.
	 */
	private int progressBarValue = 0;
	
	private float strokeWidth = 1;
	
	private float textSize = 34;
	private float textPadding = 0;
	
	private int strokeColor = Color.LTGRAY;
	private int backColor = Color.WHITE;
	private int foreColor = Color.GREEN;
	private int textColor = Color.GREEN;
	
	public RoundCornersProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

        initAttributes(context, attrs);
		// The paints copy colors, stroke width and text size. Each setter of those builds them again,
		// so a value set later is drawn too.
		initPaints();
	}
	
	private void initAttributes(Context context, AttributeSet attrs) {
		// The indexes passed to the getters below are positions in
		// R.styleable.RoundCornersProgressBar, each followed by the default used when the
		// attribute is absent.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundCornersProgressBar, 0, 0);
		
		try {
			setBarHeight(a.getDimension(1, 15));
			
			setProgressBarValue(a.getInt(3, 0));
			
			setStrokeWidth(a.getDimension(5, 1));
			
			setTextSize(a.getDimension(8, 34));
			setTextPadding(a.getDimension(7, 0));
			
			setStrokeColor(a.getInt(4, Color.LTGRAY));
			setBackColor(a.getInt(0, Color.WHITE));
			setForeColor(a.getInt(2, Color.GREEN));
			setTextColor(a.getInt(6, Color.GREEN));
		}
		finally {
			// The TypedArray is recycled even if a getter throws, which is why it sits in finally.
			a.recycle();
		}
	}

    /**
     * redraw the progress bar.
     */
    public void setValue(int progress) {
        setProgressBarValue(progress);
        invalidate();
    }

	private void initPaints() {
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setColor(getBackColor());
		backgroundPaint.setStyle(Paint.Style.FILL);
		
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getStrokeColor());
        strokePaint.setStrokeWidth(getStrokeWidth());

		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		barPaint.setColor(getForeColor());
		barPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(getTextColor());
		textPaint.setTextSize(getTextSize());
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
		
		// Fixed radius for every rounded rectangle; it does not scale with the bar height.
		float cornerRadius = 30;

        // Uses the bottom of the clip rather than of the view, so the bar sits on the lowest
        // visible edge with the text area above it.
        int bottom = canvas.getClipBounds().bottom;
        RectF backgroundRect = new RectF(0f, bottom - getBarHeight(), canvas.getWidth(), bottom);
		canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);
        // The same rectangle is drawn twice, filled and then outlined, so the outline stays on top
        // of the fill.
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, strokePaint);
		
		// Fill width in pixels: a 400 px wide bar at 25 gives 400 / 100 * 25 = 100.
		float progressX = backgroundRect.width() / 100f * getProgressBarValue();
		RectF foregroundRect = new RectF(0f, bottom - getBarHeight(), progressX, bottom);
		canvas.drawRoundRect(foregroundRect, cornerRadius, cornerRadius, barPaint);
		
		String progressText = getProgressBarValue() + "%";
		Rect textRect = new Rect();
		textPaint.getTextBounds(progressText, 0, progressText.length(), textRect);
		// Reset on every draw because a previous frame may have left the paint aligned left or
		// right.
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		// Near the left end the text starts at progressX so it stays inside the left edge: text 60
		// px wide with progressX 20 gives 30 > 20, so LEFT. Near the right end, RIGHT makes the
		// text end at progressX.
		if ((textRect.width() / 2) > progressX) {
			textPaint.setTextAlign(Paint.Align.LEFT);
		}
		else if (canvas.getWidth() - (textRect.width() / 2) < progressX) {
			textPaint.setTextAlign(Paint.Align.RIGHT);
		}
		
		// The baseline is half the text height below the bar's center, then moved down by
		// textPadding; a negative padding lifts the text.
		canvas.drawText(progressText, progressX, backgroundRect.centerY() + (textRect.height() / 2) + getTextPadding(), textPaint);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Bar plus text plus half the absolute padding, truncated by the cast: bar 15, text 34 and
        // padding -10 give 15 + 34 + 5 = 54 px, while the width from super is kept.
        float height = getBarHeight() + getTextSize() + Math.abs(getTextPadding()) / 2;

        setMeasuredDimension(getMeasuredWidth(), (int) height);
    }

	public void setTextPadding(float padding) {
		textPadding = padding;
		// Padding changes the measured height, so a layout is requested as well as a redraw.
		requestLayout();
		invalidate();
	}
	
	public float getTextPadding() {
		return textPadding;
	}
	
	public void setProgressBarValue(int value) {
		progressBarValue = value;
		invalidate();
	}
	
	public int getProgressBarValue() {
		return progressBarValue;
	}

	public void setProgressWithAnimation(int progress, int duration) {
		setProgressWithAnimation(progress, duration, new AccelerateDecelerateInterpolator());
	}
	
	public void setProgressWithAnimation(int progress) {
		setProgressWithAnimation(progress, 750L, new AccelerateDecelerateInterpolator());
	}

	public void setProgressWithAnimation(int progress, long duration, Interpolator interpolator) {
		// Animates from the current value to the target in whole steps; each frame goes through
		// setProgressBarValue, which redraws.
		ValueAnimator animator = ValueAnimator.ofInt(getProgressBarValue(), progress);
		animator.setDuration(duration);
		animator.setInterpolator(interpolator);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setProgressBarValue((Integer) animation.getAnimatedValue());
			}
		});

		animator.start();
	}
	
	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		initPaints();
		invalidate();
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		initPaints();
		invalidate();
	}

	public int getBackColor() {
		return backColor;
	}

	public void setBackColor(int backColor) {
		this.backColor = backColor;
		initPaints();
		invalidate();
	}

	public int getForeColor() {
		return foreColor;
	}

	public void setForeColor(int foreColor) {
		this.foreColor = foreColor;
		initPaints();
		invalidate();
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		initPaints();
		requestLayout();
		invalidate();
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		initPaints();
		invalidate();
	}

	public float getBarHeight() {
		return barHeight;
	}

	public void setBarHeight(float barHeight) {
		// Only layout and drawing depend on bar height, so the paints are not rebuilt here.
		this.barHeight = barHeight;
		requestLayout();
		invalidate();
	}
}

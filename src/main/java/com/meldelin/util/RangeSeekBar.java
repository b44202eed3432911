package com.meldelin.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two draggable thumbs choosing a range between an absolute minimum and maximum, or
 * with one thumb choosing a maximum. The selected values are labelled above the thumbs. Values
 * are of the type given to setRangeValues (Integer, Long, Float, Double...).
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        /**
         * Called when the user lets go of a thumb.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public interface ValueToLabel<T> {
        String getSelectedValueLabel(T value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    private final float labelGap;
    private final int activeColor;

    private T absoluteMinValue;
    private T absoluteMaxValue;
    private double min, max, step;
    private double selectedMin, selectedMax;
    private boolean singleThumb;
    // The thumb being dragged: true for the minimum, false for the maximum, null for none.
    private Boolean draggingMin;
    private OnRangeSeekBarChangeListener<T> listener;
    private ValueToLabel<T> valueToLabel;

    public RangeSeekBar(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        lineHeight = 3 * density;
        labelGap = 6 * density;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        TypedValue accent = new TypedValue();
        boolean hasAccent = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        activeColor = hasAccent ? accent.data : 0xFF2196F3;
    }

    /**
     * Sets the bounds and selects the whole range.
     */
    public void setRangeValues(T minValue, T maxValue) {
        setRangeValues(minValue, maxValue, null);
    }

    /**
     * As setRangeValues(min, max), with values moving in steps of step from min.
     */
    public void setRangeValues(T minValue, T maxValue, T step) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        min = minValue.doubleValue();
        max = maxValue.doubleValue();
        this.step = step == null ? 0 : step.doubleValue();
        selectedMin = min;
        selectedMax = max;
        invalidate();
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public T getSelectedMinValue() {
        return toValue(selectedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(selectedMax);
    }

    /**
     * Kept within the bounds; a maximum below it moves up with it.
     */
    public void setSelectedMinValue(T value) {
        selectedMin = snap(value.doubleValue());
        selectedMax = Math.max(selectedMax, selectedMin);
        invalidate();
    }

    /**
     * Kept within the bounds; a minimum above it moves down with it.
     */
    public void setSelectedMaxValue(T value) {
        selectedMax = snap(value.doubleValue());
        selectedMin = Math.min(selectedMin, selectedMax);
        invalidate();
    }

    /**
     * With a single thumb only the maximum can be chosen; the minimum stays as it is.
     */
    public void setSingleThumb(boolean singleThumb) {
        this.singleThumb = singleThumb;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Formats the labels; without it a value is shown as String.valueOf(value).
     */
    public void setValueToLabel(ValueToLabel<T> valueToLabel) {
        this.valueToLabel = valueToLabel;
        invalidate();
    }

    /**
     * The value as the bounds' type, rounded for whole-number types.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        Number number;
        if (absoluteMinValue instanceof Integer) {
            number = (int) Math.round(value);
        } else if (absoluteMinValue instanceof Long) {
            number = Math.round(value);
        } else if (absoluteMinValue instanceof Short) {
            number = (short) Math.round(value);
        } else if (absoluteMinValue instanceof Byte) {
            number = (byte) Math.round(value);
        } else if (absoluteMinValue instanceof Float) {
            number = (float) value;
        } else {
            number = value;
        }
        return (T) number;
    }

    private double snap(double value) {
        value = Math.max(min, Math.min(max, value));
        return step > 0 ? Math.min(max, min + Math.round((value - min) / step) * step) : value;
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float toX(double value) {
        return max > min ? (float) (left() + (value - min) / (max - min) * (right() - left())) : left();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (200 * getResources().getDisplayMetrics().density) : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (getPaddingTop() + paint.getTextSize() + labelGap + 2 * thumbRadius + getPaddingBottom());
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (absoluteMinValue == null) {
            return;
        }
        float y = getHeight() - getPaddingBottom() - thumbRadius;
        float minX = toX(singleThumb ? min : selectedMin);
        float maxX = toX(selectedMax);

        paint.setColor(Color.LTGRAY);
        canvas.drawRect(left(), y - lineHeight / 2, right(), y + lineHeight / 2, paint);
        paint.setColor(activeColor);
        canvas.drawRect(minX, y - lineHeight / 2, maxX, y + lineHeight / 2, paint);

        if (!singleThumb) {
            drawThumb(canvas, minX, y, selectedMin);
        }
        drawThumb(canvas, maxX, y, selectedMax);
    }

    private void drawThumb(Canvas canvas, float x, float y, double value) {
        paint.setColor(activeColor);
        canvas.drawCircle(x, y, thumbRadius, paint);
        T label = toValue(value);
        String text = valueToLabel != null ? valueToLabel.getSelectedValueLabel(label) : String.valueOf(label);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(text, x, y - thumbRadius - labelGap, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || absoluteMinValue == null) {
            return false;
        }
        double value = snap(right() > left() ? min + (event.getX() - left()) / (right() - left()) * (max - min) : min);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; from between equal thumbs, the one on the touched side.
                draggingMin = !singleThumb && (value < selectedMin || (value <= selectedMax && value - selectedMin < selectedMax - value));
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (draggingMin != null) {
                    if (draggingMin) {
                        selectedMin = Math.min(value, selectedMax);
                    } else {
                        selectedMax = Math.max(value, singleThumb ? min : selectedMin);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggingMin != null) {
                    draggingMin = null;
                    setPressed(false);
                    if (listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;
        }
        return true;
    }
}

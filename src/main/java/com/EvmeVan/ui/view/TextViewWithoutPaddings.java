package com.EvmeVan.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A one-line TextView as tall as its glyphs: the font's spacing above and below them is left
 * out, so large digits line up with what is beside them.
 */
public class TextViewWithoutPaddings extends TextView {

    private final Rect bounds = new Rect();

    public TextViewWithoutPaddings(Context context) {
        super(context);
    }

    public TextViewWithoutPaddings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        String text = getText().toString();
        getPaint().getTextBounds(text, 0, text.length(), bounds);
        setMeasuredDimension(getMeasuredWidth(), resolveSize(bounds.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.getTextBounds(text, 0, text.length(), bounds);
        int space = getWidth() - getPaddingLeft() - getPaddingRight() - bounds.width();
        int gravity = Gravity.getAbsoluteGravity(getGravity(), getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int x = getPaddingLeft() + (gravity == Gravity.CENTER_HORIZONTAL ? space / 2 : gravity == Gravity.RIGHT ? space : 0);
        canvas.drawText(text, x - bounds.left, getPaddingTop() - bounds.top, paint);
    }
}

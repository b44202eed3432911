package com.EvmeVan.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable that is a line of text, e.g. a menu icon showing a time.
 */
public class TextDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int marginLeft;
    private int marginTop;

    public TextDrawable() {
        paint.setTextSize(36);
    }

    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /**
     * The text size in pixels.
     */
    public void setSize(int size) {
        paint.setTextSize(size);
        invalidateSelf();
    }

    /**
     * Moves the text from the top left corner of the bounds, in pixels (may be negative).
     */
    public void setMargins(int left, int top) {
        marginLeft = left;
        marginTop = top;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) paint.measureText(text);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) paint.getTextSize();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawText(text, getBounds().left + marginLeft, getBounds().top + marginTop - paint.ascent(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

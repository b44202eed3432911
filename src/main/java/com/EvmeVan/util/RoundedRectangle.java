/*
 * Provides a Drawable that fills its bounds with a shape made of four half-ellipse arcs (top,
 * right, bottom, left) around a central rectangle, with an optional border painted as the same
 * shape under a scaled-down fill and an optional rotation. updateRectList recomputes the arc
 * ovals, the two clip bands and the arc meeting offset whenever the bounds, roundness or rotation
 * change, and draw clips and paints them. Below API 22 and above API 23, a rotated shape is
 * pre-rendered into a cached ARGB bitmap, which each setter refreshes, and draw blits it onto a
 * canvas scaled and rotated about the center. Both colors are combined with the drawable's alpha
 * through DrawableUtils.multiplyColorAlpha.
 */
package com.EvmeVan.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;

import com.facebook.drawee.drawable.DrawableUtils;

public class RoundedRectangle extends Drawable {

    /**
     * Evaluated once at class load; true on every API level except 22 and 23.
     */
    private static boolean DRAW_WITH_BITMAP = Build.VERSION.SDK_INT > 23 || Build.VERSION.SDK_INT < 22;

    private Paint paint;
    /**
     * Distance from each edge inward to where adjacent arcs meet; it sets the clip bands and the
     * rotated draw scale.
     */
    private float offset;
    /**
     * Fraction of the bounds height used as the arc diameter; 0.5 on a 100 px height gives 50 px
     * arcs.
     */
    private float rounded;
    /**
     * Degrees; only values above zero enable the scaled and rotated path.
     */
    private float rotation;
    private int color;
    /**
     * Cached render of the unrotated shape, used only in bitmap mode while rotation is positive;
     * null until then.
     */
    private Bitmap bitmap;
    private int borderColor;
    private int borderWidth;
    private int alpha;

    /**
     * rectList holds the top, right, bottom and left arc ovals; clipRectList holds a band inset
     * from left and right and a band inset from top and bottom.
     */
    private RectF[] rectList, clipRectList;

    /**
     * The rectangles are allocated before setRounded because it writes into them; bounds are empty
     * at construction, so nothing is computed until onBoundsChange.
     */
    public RoundedRectangle(float rounded) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        color = 0;

        borderColor = 0;
        borderWidth = 0;

        alpha = 255;

        rectList = new RectF[4];
        for (int i = 0; i < rectList.length; i++)
            rectList[i] = new RectF();

        clipRectList = new RectF[2];
        for (int i = 0; i < clipRectList.length; i++)
            clipRectList[i] = new RectF();

        setRounded(rounded);
    }

    /**
     * A color of 0 equals the default, so setColor then does nothing.
     */
    public RoundedRectangle(float rounded, int color) {
        this(rounded);
        setColor(color);
    }

    public void setRounded(float radio) {
        this.rounded = radio;
        updateRectList();
        invalidateSelf();
    }

    public void setRotation(float angle) {
        this.rotation = angle;
        updateRectList();
        invalidateSelf();
    }

    public int getColor() {
        return color;
    }

    /**
     * Each setter acts only on a real change; in bitmap mode with rotation, the cached bitmap is
     * re-rendered because draw only blits it.
     */
    public void setColor(int color) {
        if (this.color != color) {
            this.color = color;

            if (DRAW_WITH_BITMAP) {
                if (rotation > 0) {
                    updateBitmap();
                }
            }

            invalidateSelf();
        }
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int color) {
        if (borderColor != color) {
            borderColor = color;

            if (DRAW_WITH_BITMAP) {
                if (rotation > 0) {
                    updateBitmap();
                }
            }

            invalidateSelf();
        }
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        if (this.borderWidth != borderWidth) {
            this.borderWidth = borderWidth;

            if (DRAW_WITH_BITMAP) {
                if (rotation > 0) {
                    updateBitmap();
                }
            }

            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != this.alpha) {
            this.alpha = alpha;

            if (DRAW_WITH_BITMAP) {
                if (rotation > 0) {
                    updateBitmap();
                }
            }

            invalidateSelf();
        }
    }

    /**
     * Color filters are ignored.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Combines the fill color's alpha with the drawable alpha and reads the top byte; only the
        // fill color counts, not the border.
        final int alpha = DrawableUtils.multiplyColorAlpha(color, this.alpha) >>> 24;
        if (alpha == 255) {
            return PixelFormat.OPAQUE;
        } else if (alpha == 0) {
            return PixelFormat.TRANSPARENT;
        }
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(@NonNull final Canvas canvas) {

        if (rotation > 0) {
            final Rect bounds = getBounds();
            // With width 100 and offset 10, the scale is 100/90/√2, about 0.786, applied about the
            // center before rotating.
            final float scale = ((float) bounds.width() / (bounds.width() - offset)) / (float) Math.sqrt(2);

            final float px = bounds.exactCenterX(), py = bounds.exactCenterY();
            canvas.save();

            canvas.scale(scale, scale, px, py);
            canvas.rotate(rotation, px, py);
        }

        if (DRAW_WITH_BITMAP) {
            if (rotation > 0) {
                // draw bitmap
                canvas.drawBitmap(bitmap, getBounds().left, getBounds().top, null);
            } else {
                drawRectangle(canvas);
            }
        } else {
            drawRectangle(canvas);
        }

        if (rotation > 0)
            canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Recomputing after a resize also refreshes the bitmap in bitmap mode when rotated.
        updateRectList();
    }

    /**
     * Paints the full-size shape in the border color, then the fill scaled by (width −
     * borderWidth)/width about the center; with width 100 and border 10, the scale is 0.9, leaving
     * a 5 px border at each side horizontally and a proportional one vertically.
     */
    private void drawRectangle(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);

        if (borderWidth > 0) {
            paint.setColor(DrawableUtils.multiplyColorAlpha(borderColor, alpha));
            drawRectangle(canvas, paint);
        }

        canvas.save();

        final Rect bounds = getBounds();
        final float px = bounds.exactCenterX(), py = bounds.exactCenterY();
        final float scale = ((float) bounds.width() - borderWidth) / (float) bounds.width();
        canvas.scale(scale, scale, px, py);

        paint.setColor(DrawableUtils.multiplyColorAlpha(color, alpha));
        drawRectangle(canvas, paint);

        canvas.restore();
    }

    private void drawRectangle(Canvas canvas, Paint paint) {
        // top and bottom arcs
        canvas.save();
        canvas.clipRect(clipRectList[0]);
        // Sweeping 180° from 180° gives the upper half of the top oval and from 0° the lower half
        // of the bottom oval, each clipped to the band inset from left and right.
        canvas.drawArc(rectList[0], 180, 180, true, paint);
        canvas.drawArc(rectList[2], 0, 180, true, paint);
        canvas.restore();

        // right and left arcs, plus the center
        canvas.save();
        canvas.clipRect(clipRectList[1]);
        canvas.drawArc(rectList[1], 270, 180, true, paint);
        canvas.drawArc(rectList[3], 90, 180, true, paint);
        // Clipped by the band inset from top and bottom, this rectangle fills the centre inset by
        // offset on all sides.
        canvas.drawRect(clipRectList[0], paint);
        canvas.restore();
    }

    private void updateRectList() {

        final Rect bounds = getBounds();

        if (!bounds.isEmpty()) {
            float diameter = bounds.height() * rounded;

            // top values
            rectList[0].set(bounds.left, bounds.top, bounds.right, bounds.top + diameter);

            // right values
            rectList[1].set(bounds.right - diameter, bounds.top, bounds.right, bounds.bottom);

            // bottom values
            rectList[2].set(bounds.left, bounds.bottom - diameter, bounds.right, bounds.bottom);

            // left values
            rectList[3].set(bounds.left, bounds.top, bounds.left + diameter, bounds.bottom);

            // Integer division happens before the conversion to float, so a height of 101 gives
            // 50.
            float r = bounds.height() / 2;

            // solve the quadratic for the point where adjacent arcs meet
            double eq_a = Math.pow(diameter, 2) / 4 + Math.pow(r, 2);
            double eq_b = Math.pow(r, 2) * (2 * r - diameter);
            double eq_c = Math.pow(r, 3) * (r - diameter);

            // With height 100 and rounded 0.5: diameter 50, r 50, eq_a 3125, eq_b 125000 and eq_c
            // 0, so the root is −40 and offset is 10.
            offset = r + (float) ((-eq_b - Math.sqrt(Math.pow(eq_b, 2) - 4 * eq_a * eq_c)) / (2 * eq_a));

            clipRectList[0].set(bounds.left + offset, bounds.top, bounds.right - offset, bounds.bottom);
            clipRectList[1].set(bounds.left, bounds.top + offset, bounds.right, bounds.bottom - offset);

            // Same API condition as DRAW_WITH_BITMAP.
            if (Build.VERSION.SDK_INT > 23 || Build.VERSION.SDK_INT < 22) {
                // should not create unnecessary bitmaps
                if (rotation > 0)
                    updateBitmap();
            }
        }
    }

    private void updateBitmap()
    {
        Rect bounds = getBounds();
        if (!bounds.isEmpty()) {
            // The bitmap is created at the first non-empty bounds and recreated when their size changes.
            if (bitmap == null || bitmap.getWidth() != bounds.width() || bitmap.getHeight() != bounds.height())
                bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);

            Canvas bitmapCanvas = new Canvas(bitmap);
            // Clearing first stops a new render from blending over the previous shape; the
            // translate maps the bounds' top-left corner to the bitmap's origin.
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bitmapCanvas.translate(-bounds.left, -bounds.top);
            drawRectangle(bitmapCanvas);
        }
    }
}

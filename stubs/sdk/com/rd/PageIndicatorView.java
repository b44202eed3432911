// Working replacement for PageIndicatorView (com.romandanylyk:pageindicatorview, not served by any registry): draws one dot a page of its ViewPager, the selected one in the selected colour (with SCALE, the others smaller).
package com.rd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.rd.animation.AnimationType;
import com.rd.pageindicatorview.R;

/**
 * Draws one dot a page, centred, with the selected dot in the selected colour. Of the animation
 * types, only SCALE changes anything here: the other dots shrink to 0.7 of the radius. Nothing is
 * animated, since each change just redraws, whereas the real library animates the change of
 * selection for its animated types. With interactive on, the selection jumps to the page nearest
 * the current scroll offset rather than moving with it.
 */
public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count, selected, radius, padding, selectedColor, unselectedColor;
    private AnimationType animationType;
    /** When set, the selection follows the swipe instead of waiting for the page to settle. */
    private boolean interactive;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicatorView);
        count = a.getInt(R.styleable.PageIndicatorView_piv_count, 3);
        selected = a.getInt(R.styleable.PageIndicatorView_piv_select, 0);
        radius = a.getDimensionPixelSize(R.styleable.PageIndicatorView_piv_radius, (int) (6 * dp));
        padding = a.getDimensionPixelSize(R.styleable.PageIndicatorView_piv_padding, (int) (8 * dp));
        selectedColor = a.getColor(R.styleable.PageIndicatorView_piv_selectedColor, 0xffffffff);
        unselectedColor = a.getColor(R.styleable.PageIndicatorView_piv_unselectedColor, 0x33ffffff);
        animationType = AnimationType.values()[a.getInt(R.styleable.PageIndicatorView_piv_animationType, 0)];
        interactive = a.getBoolean(R.styleable.PageIndicatorView_piv_interactiveAnimation, false);
        a.recycle();
    }

    public void setViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(this);
        count = pager.getAdapter().getCount();
        selected = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
        invalidate();
    }

    public void setInteractiveAnimation(boolean interactive) {
        this.interactive = interactive;
    }

    private int dotsWidth() {
        return count * 2 * radius + Math.max(count - 1, 0) * padding;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(dotsWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(2 * radius + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = (getWidth() - dotsWidth()) / 2f + radius;
        float y = getHeight() / 2f;
        float small = animationType == AnimationType.SCALE ? radius * 0.7f : radius;
        for (int i = 0; i < count; i++, x += 2 * radius + padding) {
            paint.setColor(i == selected ? selectedColor : unselectedColor);
            canvas.drawCircle(x, y, i == selected ? radius : small, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (interactive && selected != Math.round(position + positionOffset)) {
            selected = Math.round(position + positionOffset);
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
        selected = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

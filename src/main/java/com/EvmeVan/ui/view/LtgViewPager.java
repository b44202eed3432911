package com.EvmeVan.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page changes take a set time and curve, and whose swiping can be turned off
 * (pages then change only through setCurrentItem).
 */
public class LtgViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    private int scrollDuration = 250;
    private Interpolator interpolator;

    public LtgViewPager(Context context) {
        super(context);
    }

    public LtgViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getPagingEnabled() {
        return pagingEnabled;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    /**
     * The time in ms of every page change, whatever ViewPager would pick for the distance.
     */
    public void setScrollDuration(int scrollDuration) {
        this.scrollDuration = scrollDuration;
        installScroller();
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        installScroller();
    }

    /**
     * ViewPager has no setter for its scroller, so its private field is replaced.
     */
    private void installScroller() {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new Scroller(getContext(), interpolator) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, scrollDuration);
                }
            });
        } catch (Exception e) {
            Log.e("LtgViewPager", "Cannot set the scroller", e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}

package com.EvmeVan.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ScrollView;

import com.EvmeVan.util.Util;

/**
 * Ltg Scroll View for handling more control over scrolling
 */
public class LtgScrollView extends ScrollView {

    // callback function used to listen for scroll change
    private ScrollViewListener scrollViewListener = null;

    // boolean indicating if scrolling enabled
    private boolean enableScrolling = true;

    // boolean to indicate when user is the one scrolling the scroll view
    private boolean userScrolling = false;

    // constructor holders
    public LtgScrollView(Context context) {
        super(context);
    }

    public LtgScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LtgScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * method to set the listener for scroll changes
     *
     * @param scrollViewListener a callback to fire when the scroll position changes
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    /**
     * method to check if scrolling enabled
     *
     * @return a boolean indicating if scrolling is enabled of not
     */
    public boolean isScrollingEnabled() {
        return enableScrolling;
    }

    /**
     * method to enable or disable scrolling on scroll view
     *
     * @param enabled a boolean indicating scrolling is enabled or disabled
     */
    public void setScrollingEnabled(boolean enabled) {
        this.enableScrolling = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While scrolling is disabled, touches are never intercepted, so they still reach the
        // children.
        boolean returnValue = false;

        if (this.enableScrolling) {
            // Every action except UP and CANCEL counts as user scrolling. The mask strips
            // the pointer index bits.
            this.userScrolling = (ev.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP
                    && (ev.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_CANCEL;

            returnValue = super.onInterceptTouchEvent(ev);
        }

        return returnValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With scrolling disabled this returns false, leaving the event unconsumed.
        boolean returnValue = false;

        if (this.enableScrolling) {
            this.userScrolling = (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP
                    && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_CANCEL;

            returnValue = super.onTouchEvent(event);
        }

        return returnValue;
    }

    /**
     * method to animate vertical scroll position
     *
     * @param scrollY vertical scroll position to animate into
     */
    public void animatedScrollTo(int scrollY) {
        this.animatedScrollTo(scrollY, 300);
    }

    /**
     * method to animate vertical scroll position
     *
     * @param scrollY  vertical scroll position to animate into
     * @param duration the duration of the animation
     */
    public void animatedScrollTo(int scrollY, int duration) {
        // empty callback
        this.animatedScrollTo(scrollY, duration, new Util.LtgCallback() {
            @Override
            public void done() {
                // do nothing
            }
        });
    }

    /**
     * method to animate vertical scroll position
     *
     * @param scrollY       vertical scroll position to animate into
     * @param callbackEnded to fire when animation has ended
     */
    public void animatedScrollTo(int scrollY, Util.LtgCallback callbackEnded) {
        this.animatedScrollTo(scrollY, 300, callbackEnded);
    }

    /**
     * method to animate vertical scroll position
     *
     * @param scrollY       vertical scroll position to animate into
     * @param duration      the duration of the animation
     * @param callbackEnded to fire when animation has ended
     */
    public void animatedScrollTo(int scrollY, int duration, final Util.LtgCallback callbackEnded) {
        // scroll directly when duration is zero
        if (duration == 0) {
            // A zero duration jumps straight to the position, then calls callbackEnded.
            this.scrollTo(0, scrollY);
            callbackEnded.done();

            // otherwise animate from the current scroll position
        } else {
            // scroll animation
            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "scrollY", this.getScrollY(), scrollY);
            // The animator drives the "scrollY" property through setScrollY, starting from the
            // current position.
            objectAnimator.setDuration(duration);
            objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator.start();
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    callbackEnded.done();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // onAnimationEnd follows a cancel and calls callbackEnded
                }
            });
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);

        if (scrollViewListener != null) {
            // Only the new and old y values are passed on.
            scrollViewListener.onScrollChanged(this, y, oldY);

            // userScrolling is cleared on UP. Scrolling after that, such as a fling or
            // animatedScrollTo, reaches only onScrollChanged.
            if (userScrolling) {
                scrollViewListener.onUserScrollChanged(this, y, oldY);
            }
        }
    }
}

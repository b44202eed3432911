/*
 * Static helpers for view code. One converts density-independent pixels to pixels using the
 * context's display metrics. The other fades a drawable by animating an integer and writing each
 * animated value to the drawable as its alpha.
 */
package com.meldelin.util;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class Util {

    public static float convertToPixels(Context context, float dp) {
        // For example, 16 dp on a screen with density 2.0 gives 32 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void showAlphaAnimation(final Drawable drawable, boolean toShow) {
        // Fading in runs from 0 to 255. Fading out starts at 155 rather than 255, so the drawable
        // drops to that alpha on the first frame and then goes to 0.
        final int start = toShow ? 0 : 155;
        final int end = toShow ? 255 : 0;

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new IntEvaluator(), start, end);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                drawable.setAlpha((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }
}

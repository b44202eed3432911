package com.EvmeVan.ui.onboarding.valuepages;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.EvmeVan.R;

/**
 * Second value page: the test image, large and centred. The activity flies the test square of the
 * first page onto this image while the user drags, and the image pulses once the page is shown.
 */
public class ValuePage2 extends FrameLayout implements ValuePage {
    private static final int TEST_IMAGE_SIZE = 160;
    private static final int TEST_IMAGE_ANIMATION_DURATION = 400;
    private ImageView testImage;
    private ValueAnimator animator;

    public ValuePage2(@NonNull Context context) {
        super(context);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEST_IMAGE_SIZE, context.getResources().getDisplayMetrics());
        testImage = new ImageView(context);
        testImage.setLayoutParams(new LayoutParams(size, size, Gravity.CENTER));
        testImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_test));
        addView(testImage);
    }

    public ImageView getTestImage() {
        return testImage;
    }

    @Override
    public void startAnimation() {
        clearAnimation();
        // Grows to 110% and settles back, as the flying image lands.
        animator = ValueAnimator.ofFloat(1, 1.1f, 1);
        animator.setDuration(TEST_IMAGE_ANIMATION_DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                testImage.setScaleX(scale);
                testImage.setScaleY(scale);
            }
        });
        animator.start();
    }

    @Override
    public void clearAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        testImage.setScaleX(1);
        testImage.setScaleY(1);
    }
}

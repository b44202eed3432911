package com.EvmeVan.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.util.Util;

/**
 * Loader View is a view that animate three dots to show data is being loaded
 */
public class LoaderView extends LinearLayout {

    /**
     * Bright colour of each progress point, indexed by child position. The layout must hold
     * exactly three points, since the colour arrays and the pointIndex < 2 check both assume
     * three.
     */
    private int[] progressPointsColors;
    private int[] progressPointsDarkColors;

    // handler that runs the animation steps, so they can be cancelled when the view is detached
    private final Handler handler = new Handler();

    public LoaderView(Context context) {
        super(context);

        init();
    }

    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public LoaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * method to init view, called once by constructor
     */
    private void init() {
        inflate(getContext(), R.layout.loader_view, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // get the progress point list of colors
        progressPointsColors = new int[] {
                getResources().getColor(R.color.sky),
                getResources().getColor(R.color.highlight2),
                getResources().getColor(R.color.red)
        };

        // now initialize the dark version of progressPointsColors
        progressPointsDarkColors = new int[] {
                Util.darkenColor(progressPointsColors[0], 0.6f),
                Util.darkenColor(progressPointsColors[1], 0.6f),
                Util.darkenColor(progressPointsColors[2], 0.6f)
        };

        // change the background colors of the progress point
        for (int i = 0; i < getChildCount(); i++) {
            // A fourth child would run past the end of the three-entry colour array here.
            Util.changeShapeBackgroundColor(getChildAt(i), progressPointsDarkColors[i]);
        }

        // start animation of the progress points
        promoteProgressPoints(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // restart the animation from the first point whenever the view is attached again
        if (progressPointsColors != null) {
            handler.removeCallbacksAndMessages(null);
            for (int i = 0; i < getChildCount(); i++) {
                Util.changeShapeBackgroundColor(getChildAt(i), progressPointsDarkColors[i]);
            }
            promoteProgressPoints(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // stop the animation while the view is not attached
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * method to promote shape color of the progress points so it will look as animated
     *
     * @param pointIndex a point index to change its background shape color
     */
    private void promoteProgressPoints(final int pointIndex) {
        // make the previous shape darker again
        if (pointIndex > 0) {
            // Turn the previous point dark before lighting this one, so only one point is bright
            // at a time.
            Util.changeShapeBackgroundColor(getChildAt(pointIndex - 1), progressPointsDarkColors[pointIndex - 1]);
        }

        // change color of the selected point
        Util.changeShapeBackgroundColor(getChildAt(pointIndex), progressPointsColors[pointIndex]);

        // set delay before continuing to the next progress point
        if (pointIndex < 2) {
            // Timing of one cycle: the points light at 0, 150 and 300 ms, the last goes dark at
            // 450 ms and the cycle restarts at 750 ms. It stops when the view is detached.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    promoteProgressPoints(pointIndex + 1);
                }
            }, 150);

        // after the last progress point, set the selected point to dark color
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Util.changeShapeBackgroundColor(
                            getChildAt(pointIndex),
                            progressPointsDarkColors[pointIndex]
                    );

                    // move back to the first progress point
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            promoteProgressPoints(0);
                        }
                    }, 300);
                }
            }, 150);
        }
    }
}

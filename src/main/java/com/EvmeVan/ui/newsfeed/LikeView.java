package com.EvmeVan.ui.newsfeed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.EvmeVan.R;

/**
 * A like button: a heart, filled and coloured when liked, followed by the like count when there
 * is one. toggle() flips the like and moves the count by one; the caller sends the change.
 */
public class LikeView extends FrameLayout {

    private TextView heart;
    private boolean liked;
    private int likeCount;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        heart = new TextView(context);
        heart.setGravity(Gravity.CENTER);
        addView(heart, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        updateLike(false, 0, false);
    }

    public void updateLike(boolean liked, int likeCount) {
        updateLike(liked, likeCount, true);
    }

    /**
     * With animate, a new like makes the heart pop.
     */
    public void updateLike(boolean liked, int likeCount, boolean animate) {
        this.liked = liked;
        this.likeCount = likeCount;
        heart.setText((liked ? "\u2665" : "\u2661") + (likeCount > 0 ? " " + likeCount : ""));
        heart.setTextColor(ContextCompat.getColor(getContext(), liked ? R.color.raspberry : R.color.light_gray));
        if (animate && liked) {
            heart.setScaleX(1.4f);
            heart.setScaleY(1.4f);
            heart.animate().scaleX(1).scaleY(1).setDuration(300).start();
        }
    }

    public void toggle() {
        updateLike(!liked, Math.max(0, likeCount + (liked ? -1 : 1)));
    }

    public boolean isLiked() {
        return liked;
    }

    public int getLikeCount() {
        return likeCount;
    }
}

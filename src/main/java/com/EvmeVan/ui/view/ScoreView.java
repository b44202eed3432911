/*
 * A compound layout that inflates score_view into itself and shows an optional title, a numeric
 * score and a divider that can be shown or hidden. Its state lives in fields, which are filled
 * from XML attributes in init or changed through the setters. Each setter stores its value and
 * then calls drawViews, which pushes every field onto the child views again. init has to inflate
 * and look up the children before the first drawViews, because drawViews uses them directly.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;

public class ScoreView extends RelativeLayout {

    private String name;
    private int score;
    private String diffScore;
    private boolean showDivider;
    private float textSize;
    private int titleGravity;
    private View dividerView;
    private TextView titleView;
    private TextView scoreView;

    public ScoreView(Context context) {
        super(context);
        init(null);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }


    /**
     * When attrs is null (the code-only constructor), the fields keep their Java defaults: null
     * name, score 0, no divider, textSize 0 and gravity 0. The values are read by position in the
     * ScoreView styleable array.
     */
    private void init(AttributeSet attrs) {

        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ScoreView, 0, 0);

            try {
                name = a.getString(0);
                score = a.getInt(2, 0);
                diffScore = a.getString(1);
                showDivider = a.getBoolean(3, false);
                // A missing size gives -1, which is not positive, so drawViews keeps the text size
                // set in the layout.
                textSize = a.getDimensionPixelSize(4, -1);
                titleGravity = a.getInteger(5, Gravity.LEFT);

            } finally {
                // Recycling in finally hands the TypedArray back even if one of the reads throws.
                a.recycle();
            }
        }

        // Inflating with this as root attaches the layout, so the findViewById calls below can
        // find its children.
        inflate(getContext(), R.layout.score_view, this);

        dividerView = findViewById(R.id.score_divider);
        titleView = (TextView) findViewById(R.id.estimated_score_title);
        scoreView = (TextView) findViewById(R.id.estimated_score);

        drawViews();
    }


    /**
     * Reapplies all state on every call, so calling it again gives the same result and the setters
     * can share it.
     */
    private void drawViews() {
        if (showDivider) {
            dividerView.setVisibility(VISIBLE);
        } else {
            dividerView.setVisibility(GONE);
        }

        // A null or empty name sets the title to GONE, so it takes no space in the layout.
        if (TextUtils.isEmpty(name)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(name);
            titleView.setVisibility(VISIBLE);
        }

        titleView.setGravity(titleGravity);

        // The score is shown as a plain decimal, e.g. 1450 becomes "1450".
        scoreView.setText(String.valueOf(score));
        // textSize came from getDimensionPixelSize, so it is applied in pixel units, and only when
        // positive.
        if (textSize > 0) {
            scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
        drawViews();
    }

    public int getScore() {
        return score;
    }


    public void setScore(int score) {
        this.score = score;
        drawViews();
    }


    public boolean isShowDivider() {
        return showDivider;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
        drawViews();
    }

    public String getDiffScore() {
        return diffScore;
    }


    public void setDiffScore(String diffScore) {
        this.diffScore = diffScore;
        drawViews();
    }


    public void setTitleGravity(int gravity) {
        titleGravity = gravity;
        drawViews();
    }

}

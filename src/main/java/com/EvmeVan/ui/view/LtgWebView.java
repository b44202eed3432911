package com.EvmeVan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LtgWebView extends WebView {

    public LtgWebView(Context context) {
        super(context);
    }

    public LtgWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A web view that a pager has moved can keep showing stale or blank content until something
     * makes it redraw. This redraws it once the move has settled (a relayout here would make the
     * pager call this again on every layout pass).
     */
    public void applyAfterMoveFix() {
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }
}

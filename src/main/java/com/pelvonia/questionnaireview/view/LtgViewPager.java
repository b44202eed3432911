package com.pelvonia.questionnaireview.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The questionnaire's pager: the app's ViewPager with a set page-change time and switchable
 * swiping, under the name the questionnaire imports.
 */
public class LtgViewPager extends com.EvmeVan.ui.view.LtgViewPager {

    public LtgViewPager(Context context) {
        super(context);
    }

    public LtgViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

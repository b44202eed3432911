/*
 * A row-shaped variant of SchoolResultBoxView: it inflates a row layout in place of the box layout
 * and gives featured schools a gray background.
 */
package com.EvmeVan.ui.schools.results;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;

public class SchoolResultRowItem extends SchoolResultBoxView {

    public SchoolResultRowItem(Context context) {
        super(context);
    }

    public SchoolResultRowItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SchoolResultRowItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(){
        inflate(getContext(), R.layout.view_school_result_row, this);
        initView(this);
    }

    @Override
    public void setSchool(School school){
        super.setSchool(school);

        // Both branches set a color, so a recycled row that last showed a featured school does not
        // keep the gray; school must be non-null.
        if(school.is_featured.getValue()){
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_gray));
        } else {
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        }
    }
}

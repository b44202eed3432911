/*
 * A compound RelativeLayout that inflates a title, description and icon row into itself, then
 * fills it from XML attributes when built from a layout, or later through three setters that take
 * resource ids.
 */
package com.EvmeVan.ui.webinar.view

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.EvmeVan.R

class OnlineCourseProperty @JvmOverloads constructor(context: Context,
                                                     attrs: AttributeSet? = null,
                                                     defStyleAttr: Int = 0) :
        RelativeLayout(context, attrs, defStyleAttr) {
    init {
        RelativeLayout.inflate(context, R.layout.view_online_course_property, this)
        // When built from code with no attributes, the child views keep whatever the inflated
        // layout defines until a setter runs.
        attrs?.apply {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OnlineCourseProperty)
            typedArray?.apply {
                // Styleable indices: 0 = description, 1 = icon, 2 = title
                findViewById<TextView>(R.id.propertyTitle).text = typedArray.getString(2)
                findViewById<TextView>(R.id.propertyDescription).text = typedArray.getString(0)
                findViewById<ImageView>(R.id.propertyIcon).setImageResource(typedArray.getResourceId(1, -1))
                // Recycling returns the TypedArray to the system pool, so it must come after all
                // three reads.
                recycle()
            }

        }
    }

    /**
     * Each setter looks its child view up again and overrides any value set from XML attributes.
     */
    fun setTitle(@StringRes title: Int) = findViewById<TextView>(R.id.propertyTitle).setText(title)

    fun setText(@StringRes text: Int) = findViewById<TextView>(R.id.propertyDescription).setText(text)

    fun setIcon(@DrawableRes icon: Int) = findViewById<ImageView>(R.id.propertyIcon).setImageResource(icon)

}

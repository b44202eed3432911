/*
 * Inflates a promotion item layout and, once at construction, fills its text view from the
 * webinar_promotion_text XML attribute.
 */
package com.EvmeVan.ui.webinar.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView

import com.EvmeVan.R

class WebinarPromotionItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    private var text: String = ""

    init {
        val layout = RelativeLayout.inflate(context, R.layout.view_webinar_promotion_item, this)
        val a = context.theme.obtainStyledAttributes(
                attrs, R.styleable.WebinarPromotionItem, 0, 0)

        try {
            // A missing attribute leaves the text empty.
            text = a.getString(R.styleable.WebinarPromotionItem_webinar_promotion_text) ?: ""
        } finally {
            // Recycling in finally releases the TypedArray even when reading fails.
            a.recycle()
        }
        layout.findViewById<TextView>(R.id.text).text = text
    }
}

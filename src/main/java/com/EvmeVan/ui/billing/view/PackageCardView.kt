/*
 * Card that shows one PackageOffer. Its layout is inflated once in init, and the four text fields
 * are filled again whenever packageOffer is assigned.
 */
package com.EvmeVan.ui.billing.view

import android.content.Context
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.EvmeVan.R
import com.EvmeVan.ui.billing.PackageOffer

class PackageCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : CardView(context, attrs, defStyleAttr) {
    var packageOffer: PackageOffer? = null
        set(value) {
            field = value
            update()
        }

    init {
        // Adds the layout's views as children of this card, so findViewById in update can find
        // them.
        View.inflate(context, R.layout.view_package_card, this)
    }

    private fun update() {
        // Assigning null leaves the last text in place.
        packageOffer?.let {
            findViewById<TextView>(R.id.price).text = it.price
            findViewById<TextView>(R.id.title).text = it.title
            // A null discount clears this field.
            findViewById<TextView>(R.id.discount).text = it.discount
            findViewById<TextView>(R.id.description).text = it.description
        }
    }
}

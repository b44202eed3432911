/*
 * A menu row that shows one HamburgerDataItem: the constructor picks a layout, fills the title,
 * the optional subtitle and the optional remote or default image, recolours everything for a light
 * theme when asked, and wires the item's click listener to the whole row. select() later calls
 * that same listener from code, with no touch needed. The resource-based HamburgerDataItem
 * constructors read drawables and strings through LtgApp.getInstance(), so the app instance must
 * exist before items are built.
 */
package com.EvmeVan.ui.main

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.EvmeVan.R
import com.EvmeVan.app.LtgApp
import com.facebook.drawee.view.SimpleDraweeView

class HamburgerMenuItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, val lightTheme: Boolean = false, val isEnableHeader: Boolean = false, item: HamburgerDataItem) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Kept as a property so that select() can still reach the listener after construction.
     */
    val hamburgerDataItem = item

    data class HamburgerDataItem(val icon : Drawable?,
                                 val title : String,
                                 val subTitle : String? = null,
                                 val listener: View.OnClickListener?,
                                 val hamburgerImage: HamburgerImage? = null) {
        /**
         * Resolves the icon and title from resource ids at construction time, using the app's
         * resources and theme. Note the argument order: image comes before listener here, while
         * the primary constructor takes listener before hamburgerImage.
         */
        constructor(@DrawableRes iconRes : Int,
                    @StringRes titleRes : Int,
                    subTitle: String? = null,
                    image: HamburgerImage? = null,
                    listener: View.OnClickListener?) : this(ResourcesCompat.getDrawable(LtgApp.getInstance().resources, iconRes, LtgApp.getInstance().theme), LtgApp.getInstance().getString(titleRes), subTitle, listener, image)

        // Convenience
        constructor(@DrawableRes iconRes : Int, @StringRes titleRes : Int, onClickListener: View.OnClickListener?) : this(iconRes, titleRes, null, null, onClickListener)
        constructor(@DrawableRes iconRes : Int, @StringRes titleRes : Int, subTitle: String?, onClickListener: View.OnClickListener?) : this(iconRes, titleRes, subTitle, null, onClickListener)
    }

    /**
     * image is parsed as a URI and loaded remotely. defaultImage is shown only when image is null.
     */
    data class HamburgerImage(val image : String?, @DrawableRes val defaultImage : Int)

    init {
        /**
         * The image layout is used only when a HamburgerImage is present. icon and title are cast
         * with plain casts below, so both layouts must contain them. sub_title and hamburger_img
         * use safe casts and may be missing.
         */
        if(hamburgerDataItem.hamburgerImage != null) {
            RelativeLayout.inflate(context, R.layout.component_hamburger_list_item_image, this)
        } else {
            RelativeLayout.inflate(context, R.layout.component_hamburger_list_item, this)
        }

        val iconView = findViewById(R.id.icon) as ImageView
        val titleView = findViewById(R.id.title) as TextView
        val subTitleView = findViewById(R.id.sub_title) as? TextView
        val imageView = findViewById(R.id.hamburger_img) as? SimpleDraweeView

        titleView.text = hamburgerDataItem.title
        subTitleView?.text = hamburgerDataItem.subTitle
        hamburgerDataItem.hamburgerImage?.let {
            if (it.image != null) {
                // The second argument is the caller context that is passed to the
                // SimpleDraweeView.
                imageView?.setImageURI(Uri.parse(it.image), this)
            } else {
                imageView?.setImageResource(it.defaultImage)
            }
        }

        /**
         * A light theme gives a white background and uses R.color.light for the title and the icon
         * tint. The subtitle keeps its layout colour.
         */
        if(lightTheme) {
            val resources = resources
            val context = LtgApp.getInstance()

            // Colors
            val textColor = ResourcesCompat.getColor(resources, R.color.light, context.theme)
            val backgroundColor = ResourcesCompat.getColor(resources, android.R.color.white, context.theme)

            // Background
            setBackgroundColor(backgroundColor)

            // Text
            titleView.setTextColor(textColor)

            // Icon
            hamburgerDataItem.icon?.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
        }

        // Icon
        iconView.setImageDrawable(hamburgerDataItem.icon)

        // On click
        setOnClickListener(hamburgerDataItem.listener)
    }

    /**
     * Runs the row's action as if it had been tapped, passing this view. It does nothing when the
     * listener is null.
     */
    fun select() {
        hamburgerDataItem.listener?.onClick(this)
    }
}

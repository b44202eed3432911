/*
 * Describes one purchasable package as display strings plus a product identifier string. The
 * secondary constructors take Android string resource IDs, resolve them through the application
 * instance, and turn the ProductId into its string form.
 */
package com.EvmeVan.ui.billing

import com.EvmeVan.app.LtgApp

data class PackageOffer(val price: String, val title: String, val discount: String?, val description: String,
                        val productId: String) {
    /**
     * Every text field comes from a resource ID, so discount is never null on this path.
     */
    constructor(
            price: Int,
            title: Int,
            discount: Int,
            description: Int,
            productId: BillingManager.ProductId
    ) : this(
            string(price),
            string(title),
            string(discount),
            string(description),
            productId.toString()
    )

    /**
     * Use this when the price is an already formatted string rather than a resource ID.
     */
    constructor(
            price: String,
            title: Int,
            discount: Int,
            description: Int,
            productId: BillingManager.ProductId
    ) : this(
            price,
            string(title),
            string(discount),
            string(description),
            productId.toString()
    )

    companion object {
        // This needs the LtgApp instance to exist, so offers can't be built before the application
        // has started.
        private fun string(res: Int): String = LtgApp.getInstance().getString(res)
    }
}

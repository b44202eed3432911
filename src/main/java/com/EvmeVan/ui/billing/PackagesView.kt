/*
 * Shows package offers as a horizontal, snapping list of cards and starts a purchase when one is
 * tapped. Assigning packages refreshes the inner adapter. The adapter inflates one card per offer,
 * and each view holder hands its offer to the card. Taps look up the offer by the holder's
 * position and send its productId to the BillingManager singleton.
 */
package com.EvmeVan.ui.billing

import android.app.Activity
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.EvmeVan.R
import com.EvmeVan.ui.billing.view.PackageCardView
import com.EvmeVan.ui.view.GravitySnapHelper

class PackagesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * The whole list is rebound on each assignment, so replace the list instead of changing it in
     * place.
     */
    var packages: List<PackageOffer> = emptyList()
        set(value) {
            field = value
            packagesAdapter.notifyDataSetChanged()
        }

    private val packagesAdapter: PackagesAdapter

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        packagesAdapter = PackagesAdapter()
        adapter = packagesAdapter
        // Snaps to the start edge, so a card settles aligned to the left after a scroll.
        GravitySnapHelper(Gravity.START, false).attachToRecyclerView(this)
    }

    inner class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                val billingManager = BillingManager.getInstance()
                // The current adapter position picks the offer. The view's context must be an
                // Activity, or the cast throws.
                billingManager.purchase(itemView.context as Activity, packages[adapterPosition].productId)
            }
        }

        fun bind(packageOffer: PackageOffer) {
            (itemView as PackageCardView).packageOffer = packageOffer
        }
    }

    inner class PackagesAdapter : RecyclerView.Adapter<PackageViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): PackageViewHolder = PackageViewHolder(
            LayoutInflater.from(parent?.context).inflate(R.layout.view_holder_package, parent, false))

        override fun onBindViewHolder(holder: PackageViewHolder?, position: Int) {
            holder?.bind(packages[position])
        }

        override fun getItemCount(): Int = packages.size
    }
}

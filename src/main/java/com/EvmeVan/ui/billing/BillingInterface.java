package com.EvmeVan.ui.billing;

/**
 * Callbacks reporting whether a purchase attempt succeeded or failed.
 */
public interface BillingInterface {
    /**
     * Call this when user has purchased
     */
    void userHasPurchased();

    /**
     * Call this when the user has tried to purchase but was unable to
     */
    void purchaseNotValid();
}

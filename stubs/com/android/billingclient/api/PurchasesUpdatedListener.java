/*
 * Stand-in for Play Billing's PurchasesUpdatedListener: hears each end of a purchase flow and each
 * purchase update Play sends outside a flow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null when the result is not OK. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

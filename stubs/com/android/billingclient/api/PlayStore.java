/*
 * Stand-in control of the Play Billing stand-in, standing for the Play Store's side of a purchase.
 * By default it answers unpaid: every purchase flow ends as canceled by the user and nothing is
 * ever owned. Only test code may replace checkout to let a flow end with a purchase; the purchases
 * a checkout returned stay owned until consumed.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import stubs.catalog.Catalog;

public final class PlayStore {

    /** Settles one purchase flow. */
    public interface Checkout {
        /**
         * The purchase the flow for productId (a BillingClient.ProductType productType) made, with
         * the two obfuscated ids it was launched with, or null when the user cancels.
         */
        Purchase checkout(String productId, String productType, String obfuscatedAccountId, String obfuscatedProfileId);
    }

    /** The default: every flow is canceled without payment. */
    public static final Checkout UNPAID = (productId, productType, obfuscatedAccountId, obfuscatedProfileId) -> null;

    public static volatile Checkout checkout = UNPAID;

    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<BillingClient> clients = new ArrayList<>();

    private PlayStore() {
    }

    /** Back to unpaid, owning nothing. */
    public static synchronized void reset() {
        checkout = UNPAID;
        owned.clear();
    }

    /**
     * Sends every billing client a purchase update outside any flow, as Play does when a pending
     * payment completes: purchase (made by a test) replaces the owned purchase with its token.
     */
    public static synchronized void deliver(Purchase purchase) {
        own(purchase);
        for (BillingClient client : clients) {
            client.deliver(purchase);
        }
    }

    static synchronized void register(BillingClient client) {
        clients.add(client);
    }

    static synchronized void own(Purchase purchase) {
        owned.removeIf(p -> p.getPurchaseToken().equals(purchase.getPurchaseToken()));
        owned.add(purchase);
    }

    static synchronized Purchase ownedPurchase(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    /** Forgets a completed owned purchase; false when none has the token or it is pending. */
    static synchronized boolean consume(String purchaseToken) {
        return owned.removeIf(p -> p.getPurchaseToken().equals(purchaseToken)
                && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
    }

    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            List<String> products = purchase.getProducts();
            if (!products.isEmpty() && productTypeOf(products.get(0)).equals(productType)) {
                found.add(purchase);
            }
        }
        return found;
    }

    /** SUBS for a catalog subscription, INAPP for anything else. */
    static String productTypeOf(String playProductId) {
        Catalog.Product product = Catalog.byPlayProductId(playProductId);
        return product != null && product.productType == 3 ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
    }
}

/*
 * Stand-in for Play Billing's ProductDetails, built from a stubs.catalog.Catalog product: a
 * one-time product has a one-time offer with its price; a subscription has one subscription offer
 * and no one-time offer.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import stubs.catalog.Catalog;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(Catalog.Product product) {
        this.productId = product.playProductId;
        this.productType = PlayStore.productTypeOf(product.playProductId);
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            this.oneTimePurchaseOfferDetails = null;
            // A fixed single offer whose token is "offer-" plus the product id; a real Play
            // subscription can list several offers, with opaque tokens and pricing phases this
            // stub lacks.
            this.subscriptionOfferDetails = Collections.singletonList(new SubscriptionOfferDetails("offer-" + productId));
        } else {
            this.oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(product);
            this.subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    /** One of BillingClient.ProductType. */
    public String getProductType() {
        return productType;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** Null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(Catalog.Product product) {
            this.formattedPrice = product.formattedPrice;
            this.priceAmountMicros = product.priceAmountMicros;
            this.priceCurrencyCode = product.currency;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}

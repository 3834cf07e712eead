/*
 * Stand-in for Play Billing's BillingClient: a billing service that answers unpaid. Connecting
 * always succeeds; product details come from stubs.catalog.Catalog; a purchase flow is settled by
 * PlayStore.checkout, which by default ends it as canceled by the user; owned purchases, consumes
 * and pending states follow from what that checkout returned. Every answer is posted to the main
 * looper, as Play answers on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.catalog.Catalog;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        PlayStore.register(this);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    /** Answers the catalog products among those asked for, each only under its own type. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        post(() -> {
            if (!ready) {
                responseListener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>());
                return;
            }
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                Catalog.Product item = Catalog.byPlayProductId(product.productId);
                if (item != null && PlayStore.productTypeOf(item.playProductId).equals(product.productType)) {
                    found.add(new ProductDetails(item));
                }
            }
            responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
        });
    }

    /**
     * Opens the flow and returns OK; its end reaches the PurchasesUpdatedListener: ITEM_ALREADY_OWNED
     * while an unconsumed purchase of the product is owned, else what PlayStore.checkout decides
     * (USER_CANCELED unless a test made it pay).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String productId;
        String productType;
        if (!params.productDetailsParamsList.isEmpty()) {
            ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
            productId = details.getProductId();
            productType = details.getProductType();
        } else if (params.skuDetails != null) {
            productId = params.skuDetails.getSku();
            productType = params.skuDetails.getType();
        } else {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        post(() -> {
            if (PlayStore.ownedPurchase(productId) != null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                return;
            }
            Purchase purchase = PlayStore.checkout.checkout(productId, productType, params.obfuscatedAccountId, params.obfuscatedProfileId);
            if (purchase == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            PlayStore.own(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        });
        return result(BillingResponseCode.OK);
    }

    /** Consumes an owned, completed purchase; anything else is ITEM_NOT_OWNED. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        post(() -> {
            if (!ready) {
                responseListener.onConsumeResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), params.purchaseToken);
                return;
            }
            int code = PlayStore.consume(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            responseListener.onConsumeResponse(result(code), params.purchaseToken);
        });
    }

    /** Lists the owned purchases, pending ones included, of the product type asked for. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        post(() -> {
            if (!ready) {
                responseListener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>());
                return;
            }
            responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), PlayStore.owned(params.productType));
        });
    }

    /** Posts a purchase update that arrives outside any flow (see PlayStore.deliver). */
    void deliver(Purchase purchase) {
        post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase)));
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }
}

/* Stand-in for the store's billing library: the store is not rebuilt. This client answers as a store
 * that connects, holds a catalogue of one subscription, and ends every billing flow unpaid. Its
 * state is package-private: only code in this package, which lies among the tests, changes it. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int SERVICE_DISCONNECTED = -1;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    static final List<ProductDetails> CATALOGUE = Collections.singletonList(
        new ProductDetails("kalem_yillik", ProductType.SUBS, "kalem-yillik-teklif", "₺249,99"));

    /** Whether the billing service can be reached. */
    static boolean reachable = true;
    /** The purchases that the store holds for this user. */
    static final List<Purchase> purchases = new ArrayList<>();
    /** What the next billing flow ends with; null ends it cancelled by the user. */
    static Purchase nextFlowPurchase;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the Play Billing Library uses it to bind to the store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * build checks nothing here; the Play Billing Library's build throws when no purchases
         * listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup is reported at once on the calling thread, and onBillingServiceDisconnected is never
     * called; the Play Billing Library connects asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = reachable;
        stateListener.onBillingSetupFinished(ready ? new BillingResult(BillingResponseCode.OK, "")
            : new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing service unavailable"));
    }

    /**
     * Answers synchronously on the calling thread, unlike the Play Billing Library's asynchronous
     * query.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onProductDetailsResponse(disconnected(), new QueryProductDetailsResult(Collections.emptyList()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            for (ProductDetails details : CATALOGUE) {
                if (details.productId.equals(product.productId) && details.productType.equals(product.productType)) found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found));
    }

    /** Opens the flow; its end reaches the PurchasesUpdatedListener on the main thread. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        // Unlike the Play Billing Library, no purchase screen is shown and the activity goes
        // unused; the outcome comes only from the static fields.
        String productId = params.productDetailsParams.get(0).productDetails.productId;
        BillingResult result;
        List<Purchase> bought = null;
        if (owned(productId) != null) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
        } else if (nextFlowPurchase == null) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
        } else {
            result = new BillingResult(BillingResponseCode.OK, "");
            bought = Collections.singletonList(nextFlowPurchase);
            purchases.add(nextFlowPurchase);
        }
        List<Purchase> ended = bought;
        handler.post(() -> listener.onPurchasesUpdated(result, ended));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!ready) {
            responseListener.onQueryPurchasesResponse(disconnected(), Collections.emptyList());
            return;
        }
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            for (ProductDetails details : CATALOGUE) {
                if (purchase.getProducts().contains(details.productId) && details.productType.equals(params.productType)) found.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    private static Purchase owned(String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) return purchase;
        }
        return null;
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected");
    }
}

// Stand-in for the store's billing client library (not served here): the client GenInAppPurchaseManager uses.
// The store holds no purchases and completes no payment, unless a test called addTestPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    public static final class ConnectionState {
        public static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2, CLOSED = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0, ERROR = 6, ITEM_ALREADY_OWNED = 7;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static final List<Purchase> testPurchases = new CopyOnWriteArrayList<>();
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    // Test-only: the store now holds a PURCHASED, unacknowledged purchase of productId.
    public static void addTestPurchase(String productId) {
        testPurchases.add(new Purchase(productId, "test-token-" + productId, System.currentTimeMillis()));
    }

    // Test-only: the store holds no purchases again.
    public static void clearTestPurchases() { testPurchases.clear(); }

    public int getConnectionState() { return state; }

    public boolean isReady() { return state == ConnectionState.CONNECTED; }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connects at once and always reports OK, unlike the real client, which binds to the store
        // service asynchronously and may report a failure or disconnection.
        state = ConnectionState.CONNECTED;
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() { state = ConnectionState.CLOSED; }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>(testPurchases);
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        // Details are made for every requested id, whereas the real store answers only for
        // products it knows.
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * Opens no purchase screen, unlike the real client: a product succeeds only if addTestPurchase
     * added it, and any other gives ERROR.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        for (Purchase purchase : testPurchases) {
            if (purchase.getProducts().get(0).equals(productId)) {
                handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
                return new BillingResult(BillingResponseCode.OK);
            }
        }
        return new BillingResult(BillingResponseCode.ERROR);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : testPurchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
        }
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }
}

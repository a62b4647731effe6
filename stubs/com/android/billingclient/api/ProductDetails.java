// Stand-in for the store's billing client library (not served here): a store product; the stand-in knows no names and one fixed price.
package com.android.billingclient.api;

public final class ProductDetails {
    public static final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() { return "0.99 €"; }
        public long getPriceAmountMicros() { return 990000; }
    }

    private final String productId;

    ProductDetails(String productId) { this.productId = productId; }

    public String getProductId() { return productId; }
    /**
     * Both null here; the library returns text.
     */
    public String getTitle() { return null; }
    public String getDescription() { return null; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return new OneTimePurchaseOfferDetails(); }
}

// Stand-in for the store's billing client library (not served here): the parameters of launchBillingFlow.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) { this.productDetails = productDetails; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) { this.productDetails = productDetails; return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails); }
        }
    }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParamsList;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { productDetailsParamsList = list; return this; }
        /**
         * build() checks nothing here; the real builder throws when the product details list is
         * missing or empty.
         */
        public BillingFlowParams build() { return new BillingFlowParams(productDetailsParamsList); }
    }

    final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> list) { productDetailsParamsList = list; }

    public static Builder newBuilder() { return new Builder(); }
}

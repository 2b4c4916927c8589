// Stand-in for the Play Billing library (com.android.billingclient.api, 1.x), which is not served.
package com.android.billingclient.api;

/**
 * Unlike the library, keeps only sku and type, with no getters.
 */
public class BillingFlowParams {
    private String sku;
    private String skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}

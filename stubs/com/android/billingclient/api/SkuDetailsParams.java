// Stand-in for the Play Billing library (com.android.billingclient.api, 1.x), which is not served.
package com.android.billingclient.api;

import java.util.List;

/**
 * Builder's setters write straight into the one params object that build returns, so setter calls
 * after build still change it.
 */
public class SkuDetailsParams {
    private List<String> skus;
    private String skuType;

    public List<String> getSkusList() {
        return skus;
    }

    public String getSkuType() {
        return skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}

// Stand-in for the Google Play Billing library (not served here): which products to list.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the sku list and type that BillingClient.querySkuDetailsAsync reads directly.
 */
public class SkuDetailsParams {
    List<String> skusList = new ArrayList<>();
    String skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}

// Part of the billing stand-in (Play Billing Library 1.x API).
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;

    public String getSku() {
        return sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        /** The stand-in's store sells one type only. */
        public Builder setType(String type) {
            // The type argument is dropped, while the library's builder keeps it.
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}

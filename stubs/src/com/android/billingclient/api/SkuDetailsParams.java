// Part of the billing stand-in (Play Billing Library 1.x API).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private List<String> skusList = new ArrayList<>();

    public List<String> getSkusList() {
        return skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skusList = new ArrayList<>(skus);
            return this;
        }

        /** The stand-in's store sells one type only. */
        public Builder setType(String type) {
            // The type argument is dropped, while the library's params keep it.
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}

// Part of the billing stand-in: a SKU as the store would describe it.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        // Prints only the SKU, not the library's JSON.
        return "SkuDetails: " + sku;
    }
}

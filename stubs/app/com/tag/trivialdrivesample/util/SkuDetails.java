// Stand-in for the billing helper's SkuDetails: one product's id and description.
package com.tag.trivialdrivesample.util;

public class SkuDetails {
    final String sku;
    final String description;

    public SkuDetails(String sku, String description) {
        this.sku = sku;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getDescription() {
        return description;
    }
}

// Stand-in for the billing helper's Inventory: SKU details and owned purchases by SKU.
package com.tag.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> sku_map = new HashMap<>();
    final Map<String, Purchase> purchase_map = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return sku_map.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchase_map.containsKey(sku);
    }
}

// Stand-in for the billing helper's Purchase: the bought SKU and its state (0 is purchased).
package com.tag.trivialdrivesample.util;

public class Purchase {
    final String sku;
    final int purchase_state;

    public Purchase(String sku, int purchase_state) {
        this.sku = sku;
        this.purchase_state = purchase_state;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchase_state;
    }
}

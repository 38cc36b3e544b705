package com.belnonor.agile.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the billing client stand-in (the store's billing service is not to be had here): the
 * purchases the user owns, by SKU. The stand-in's inventory is always empty.
 */
public class Inventory {

    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

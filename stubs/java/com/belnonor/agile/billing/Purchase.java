package com.belnonor.agile.billing;

/**
 * Part of the billing client stand-in (the store's billing service is not to be had here): an
 * owned item. The stand-in never makes one; only code in this package could.
 */
public class Purchase {

    String sku;

    public String getSku() {
        return sku;
    }
}

package com.belnonor.agile.billing;

import android.content.Context;

/** Test side only: a billing answer in which the user owns the given SKU. */
public final class PaidBilling {

    private PaidBilling() {
    }

    public static IabHelper owning(Context context, final String sku) {
        return new IabHelper(context, "") {
            @Override
            public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
                Inventory inventory = new Inventory();
                inventory.purchases.put(sku, new Purchase());
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "paid"), inventory);
            }
        };
    }
}

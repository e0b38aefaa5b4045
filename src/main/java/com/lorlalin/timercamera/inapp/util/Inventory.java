package com.lorlalin.timercamera.inapp.util;

import java.util.HashMap;
import java.util.Map;

/** The products the store listed and the purchases it holds for this user. */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Null when the store listed no product with this sku.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * Null when the user owns no purchase with this sku.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}

/*
 * String constants only, so that code building or reading a product object spells each key the
 * same way; the first five match fields SkuDetails reads from store JSON.
 */
package com.lorlalin.timercamera.inapp.util;

/** The keys of the product objects in InAppClass.productResponseArray. */
public class InAppDetailKey {
    public static final String product_productId = "productId";
    public static final String product_title = "title";
    public static final String product_price = "price";
    public static final String product_type = "type";
    public static final String product_description = "description";
    public static final String product_purchase_status = "purchaseStatus";
}

/*
 * Parses one entry of the store's product details list; every field missing from the JSON becomes
 * an empty string.
 */
package com.lorlalin.timercamera.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the store lists it. */
public class SkuDetails {
    /**
     * IabHelper.querySkuDetails reads mSku directly to key the entry in the Inventory.
     */
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        // The type falls back to the item type the query used, for example "inapp" when the JSON
        // has no "type" key.
        mType = o.optString("type", itemType);
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getType() {
        return mType;
    }

    public String getDescription() {
        return mDescription;
    }
}

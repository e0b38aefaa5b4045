/*
 * A Purchase is parsed once, at construction, and keeps the raw JSON and the signature. Fields
 * missing from the JSON become empty strings through optString. Malformed JSON throws
 * JSONException to the caller, which IabHelper turns into a bad-response result.
 */
package com.lorlalin.timercamera.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, made from the store's purchase JSON and its signature. */
public class Purchase {
    String mItemType;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // The token comes from "token" and, only when that key is absent, from "purchaseToken";
        // consumeAsync sends this value to the store.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}

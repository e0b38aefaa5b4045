package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Plain stand-in for the store's billing service, not the store. It lists every product it is asked
 * about, owns none, and its purchase screen answers unpaid. Only a test's own call to
 * {@link #givePurchase} gives it a purchase; the stand-in cannot sign one.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3,
            RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final ArrayList<String[]> owned = new ArrayList<String[]>(); // type, sku, token, purchase JSON, signature

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /** A test's call: the store now holds a purchase of sku, with the given signature. */
    public void givePurchase(String sku, String type, String signature) throws JSONException {
        String token = "token-" + sku + "-" + owned.size();
        JSONObject purchase = new JSONObject().put("productId", sku).put("packageName", context.getPackageName())
                .put("purchaseState", 0).put("purchaseToken", token);
        owned.add(new String[]{type, sku, token, purchase.toString(), signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            // The price is always empty here, where the store gives a formatted price.
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku)
                        .put("price", "").put("description", sku).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // The purchase screen's answer travels in its intent: unpaid, unless a test gave the purchase.
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("ITEM_ID", sku).putExtra("ITEM_TYPE", type);
        String[] purchase = find(sku, type);
        if (purchase == null) {
            screen.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        } else {
            screen.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase[3])
                    .putExtra("INAPP_DATA_SIGNATURE", purchase[4]);
        }
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored: all matching purchases come in one answer with no
        // continuation token, where the store can page them.
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                skus.add(purchase[1]);
                data.add(purchase[3]);
                signatures.add(purchase[4]);
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String[] purchase : owned) {
            if (purchase[2].equals(purchaseToken)) {
                owned.remove(purchase);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private String[] find(String sku, String type) {
        for (String[] purchase : owned) {
            if (purchase[1].equals(sku) && purchase[0].equals(type)) return purchase;
        }
        return null;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}

package com.lorlalin.timercamera.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.lorlalin.timercamera.inapp.commaninapplibrary.ResponseInterface;
import com.lorlalin.timercamera.inapp.util.IabHelper;
import com.lorlalin.timercamera.inapp.util.IabResult;
import com.lorlalin.timercamera.inapp.util.InAppDetailKey;
import com.lorlalin.timercamera.inapp.util.Inventory;
import com.lorlalin.timercamera.inapp.util.LogUtil;
import com.lorlalin.timercamera.inapp.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one helper, one context and one response target serve the whole
 * process, and a later init replaces them all.
 */
@SuppressWarnings("deprecation")
public class InAppClass {
    // Debug tag, for logging
    static final String TAG = "INAPPCOMMAN";

    static boolean mSubscribedToInfiniteGas = false;

    // The helper object
    public static IabHelper mHelper;

    public static HashMap<String, String> skuInappStatus = new HashMap<String, String>();
    static boolean mIsPremium = false;
    // SKU for the subscription (infinite gas)
    static final String SKU_INFINITE_GAS = "infinite_gas";
    // SKU for the first in-app product
    static final String SKU_GAS = "gas";
    // SKU for the second in-app product
    static final String SKU_PREMIUM = "premium";
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * callActivity must set this before any query or purchase finishes, because sendInitReponse
     * and sendFinishReponse call it with no null check.
     */
    static ResponseInterface currentActivity;
    /**
     * Null after a failed or abandoned inventory query. Otherwise it holds one JSON object per SKU
     * that had details, in the order of the init SKU list.
     */
    public static JSONArray productResponseArray = null;
    static JSONArray skuArray;
    static JSONArray skuTypeArray;
    static Context context;
    static int inAppPlan = 0;

    static Inventory inAppInventory;

    /**
     * context1 must be an Activity, because the purchase flows cast the stored context to Activity
     * and the alerts build dialogs on it. A key that still contains "CONSTRUCT_YOUR" throws before
     * any helper is created.
     */
    public static void init(final Context context1, final ArrayList<String> skuListHashMap,
                            String base64EncodedPublicKey) {
        context = context1;
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
        }

        // Create the helper, passing it our context and the public key to
        // verify signatures with
        LogUtil.printLog(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(context, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set
        // this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        LogUtil.printLog(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                LogUtil.printLog(TAG, "Setup finished.");

                // On setup failure nothing is queried and no init response is sent.
                if (!result.isSuccess()) {
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    return;
                }

                // The inventory listener reports on this list, not on any list passed to
                // queryPurchasedItems later.
                skuArray = new JSONArray(skuListHashMap);
                // IAB is fully set up. Now, let's get an inventory of
                // stuff
                // we own.
                LogUtil.printLog(TAG, "Setup successful. Querying inventory.");
                queryPurchasedItems(skuListHashMap, context);
            }
        });
    }

    /**
     * Returns silently, with no init response, when setup is not done or another async operation
     * is running.
     */
    public static void queryPurchasedItems(ArrayList<String> skuListHashMap, Context context){
        //IAB Helper is asynchronous.
        //Check if it's ready for queries and purchase launches
        if (!mHelper.isSetupDone() || mHelper.isAsyncInProgress()) return;
            mHelper.queryInventoryAsync(true, skuListHashMap, mGotInventoryListener, context);
    }

   // Listener that's called when we finish querying the items and subscriptions we own
   static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
      // Each of the three exits sends exactly one init response.
      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
         LogUtil.printLog(TAG, "Query inventory finished.");

         // Have we been disposed of in the meantime? If so, quit.
         if (mHelper == null) {
            productResponseArray = null;
            sendInitReponse();
            return;
         }

         // Is it a failure?
         if (result.isFailure()) {
            productResponseArray = null;
            sendInitReponse();
            return;
         }
         productResponseArray = new JSONArray();
         // SKUs without details are logged and left out, so the array can be shorter than the SKU
         // list, or empty.
         for (int i = 0; i < skuArray.length(); i++) {
            try {
               String SKU = skuArray.getString(i);
               if (inventory.getSkuDetails(SKU) != null) {
                  JSONObject jobDetailVO = new JSONObject();
                  jobDetailVO.put(InAppDetailKey.product_productId, SKU);
                  jobDetailVO.put(InAppDetailKey.product_title, inventory.getSkuDetails(SKU).getTitle());
                  jobDetailVO.put(InAppDetailKey.product_price, inventory.getSkuDetails(SKU).getPrice());
                  jobDetailVO.put(InAppDetailKey.product_type, inventory.getSkuDetails(SKU).getType());
                  jobDetailVO.put(InAppDetailKey.product_description, inventory.getSkuDetails(SKU).getDescription());

                  Purchase purchase = inventory.getPurchase(SKU);
                  // Stored as the string "true" or "false". Payload verification always passes, so
                  // this is "true" whenever the inventory holds a purchase for the SKU.
                  boolean bool = (purchase != null && verifyDeveloperPayload(purchase));
                  jobDetailVO.put(InAppDetailKey.product_purchase_status, "" + bool);

                  productResponseArray.put(jobDetailVO);
               } else {
                  LogUtil.printLog("Menu", "SKU RETURNED NULL" + SKU);
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
         sendInitReponse();
         LogUtil.printLog(TAG, "Query inventory was successful.");
         // Stored after the init response is sent. A consumeproduct call made from inside
         // initResponse therefore still sees the previous inventory, which is null on the first
         // run.
         inAppInventory = inventory;

         Log.d(TAG, "Initial inventory query finished; enabling main UI.");
      }
   };

    /** Called when consumption is complete */
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            // Success is only logged. Nothing is provisioned here, and no response reaches
            // currentActivity for a consume.
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
            } else {
                complain("Error while consuming: " + result);
            }

            Log.d(TAG, "End consumption flow.");
        }
    };

    /** Verifies the developer payload of a purchase. */
    static boolean verifyDeveloperPayload(Purchase p) {
        @SuppressWarnings("unused")
        String payload = p.getDeveloperPayload();

        // The payload is not checked; every purchase is accepted.
        return true;
    }

    // Call this method once the activity is destroyed

    public static void destroy() {
        LogUtil.printLog(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            // Pending listeners check for null and return early, so operations still in flight
            // report nothing after this.
            mHelper = null;
        }
    }

    // Perform action when the gas button is clicked

    public static void onBuyGasButtonClicked(View v) {
        Log.d(TAG, "Buy gas button clicked.");

        Log.d(TAG, "Launching purchase flow for gas.");

        // We will be notified of completion via mPurchaseFinishedListener
        String payload = "";
        mHelper.launchPurchaseFlow((Activity) context, SKU_GAS, RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }

    // Perform action when the upgrade button is clicked
    public static void onUpgradeAppButtonClicked(String SKUBUY) {
        Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");

        // We will be notified of completion via mPurchaseFinishedListener
        String payload = "";

        // The helper's async-in-progress state is ended before the launch.
        if (mHelper != null)
            mHelper.flagEndAsync();

        // "inapp" marks a one-time product, against "subs" for subscriptions below.
        mHelper.launchPurchaseFlow((Activity) context, SKUBUY, "inapp", RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }


    // Perform action to start a subscription when the button is clicked

    public static void onInfiniteGasButtonClicked(String planSKU) {
        if (!mHelper.subscriptionsSupported()) {
            complain("Subscriptions not supported on your device yet. Sorry!");
            return;
        }

        String payload = "";

        LogUtil.printLog(TAG, "Launching purchase flow for infinite gas subscription.");
        mHelper.launchPurchaseFlow((Activity) context,
                planSKU, "subs", RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    // Consumes the given purchase, or the owned purchase of the SKU when none is given

    public static void consumeproduct(Purchase purchas, String SKU) {

        // A given purchase is consumed directly. Otherwise the owned purchase is looked up in the
        // last stored inventory. Any exception there, such as a null inventory before the first
        // successful query, is swallowed, and nothing is consumed.
        if (purchas != null) {

            if (purchas != null && verifyDeveloperPayload(purchas)) {
                mHelper.consumeAsync(purchas, mConsumeFinishedListener);
            }
        } else {
            try {
                Log.v("INAPPCOMMAN", "CALL CONSUME INVENTORY" + inAppInventory);
                Purchase purchase = inAppInventory.getPurchase(SKU);
                Log.v("INAPPCOMMAN", "CALL CONSUME" + inAppInventory.getSkuDetails(SKU));
                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            } catch (Exception e) {
            }
        }
    }

    // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            LogUtil.printLog(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            // On failure the sku argument is the literal "Fail" and the message is the result
            // text. On success it is the purchased SKU and "Success".
            if (result.isFailure()) {
                sendFinishReponse(purchase, "Fail", result.toString());
                return;
            }
            // Never taken while verifyDeveloperPayload returns true.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            sendFinishReponse(purchase, purchase.getSku(), "Success");
        }
    };

    static void complain(String message) {
        alert("Error: " + message);
    }

    /**
     * Any exception from show() is swallowed, so the message may never appear.
     */
    protected static void alert(String Message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setTitle("Alert!");
        dialogBuilder.setMessage(Message);
        dialogBuilder.setNeutralButton("Ok", null);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Unlike alert, show() here is not guarded.
     */
    protected static void successAlert(String Message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setTitle("Alert!");
        dialogBuilder.setMessage(Message);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }


    public static void callActivity(ResponseInterface activity) {
        currentActivity = activity;
    }

    public static void sendInitReponse() {
        currentActivity.initResponse();
    }

    public static void sendFinishReponse(Purchase purchase, String sku, String message) {
        currentActivity.finishResponse(purchase, sku, message);
    }
}

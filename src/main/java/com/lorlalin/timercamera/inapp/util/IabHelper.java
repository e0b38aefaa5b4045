/*
 * Setup binds to the store, fills mService and mSetupDone, and must finish before anything else.
 * After that, checkReady gates every later call. A purchase runs from launchPurchaseFlow to the
 * store's screen, then to the activity passing its result into handleActivityResult, which parses
 * and verifies it. Queries and consumes run on a new thread and post their outcome back through
 * mHandler. The mAsyncInProgress flag lets one operation run at a time and is cleared just before
 * each listener runs, so a listener may start the next one. dispose unbinds, and it makes a late
 * connection callback do nothing.
 */
package com.lorlalin.timercamera.inapp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3): binds to it, lists products and purchases,
 * runs the purchase flow and consumes purchases. Every purchase's signature is checked against the
 * app's public key. Each outcome reaches its listener on the main thread; a store that is missing or
 * not set up gives a failed {@link IabResult}, never an exception.
 */
public class IabHelper {
    /**
     * API_VERSION goes with every call to the service, including the two support checks made
     * during setup.
     */
    static final String TAG = "IabHelper";
    static final int API_VERSION = 3;

    // The store's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_READY = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // Keys of the store's bundles
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Setup resolves and binds this action only inside STORE_PACKAGE.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * dispose nulls mContext and mServiceConn; mService is also nulled when the store disconnects,
     * and checkReady refuses work while it is null.
     */
    Context mContext;
    String mPackageName;
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * mSetupDone becomes true only when isBillingSupported answered OK for in-app items, and
     * checkReady requires it.
     */
    boolean mSetupDone = false;
    boolean mDisposed = false;
    boolean mSubscriptionsSupported = false;
    /**
     * The flag is set when an operation starts and cleared by flagEndAsync; checkReady refuses new
     * work while it is true.
     */
    boolean mAsyncInProgress = false;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * The handler is bound to the main looper, so results posted from worker threads reach their
     * listeners on the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    // The purchase flow under way
    int mRequestCode;
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The helper keeps the application context, so binding and unbinding do not depend on the
        // activity passed in.
        mContext = ctx.getApplicationContext();
        mPackageName = mContext.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The connection callbacks run on the main thread after a successful bind. Setup's
        // listener is therefore called from here, or straight from startSetup when binding fails.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Once disposed, the helper no longer reports; without this check a late
                // connection would refill mService and call the listener.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                // The response starts as unavailable, so a null interface reports code 3 rather
                // than success.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                        // Subscriptions count as supported only when in-app billing is; the &&
                        // skips the second remote call otherwise.
                        mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK
                                && mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any code but 0, including -1001 from a remote exception, leaves setup
                // unfinished, and every later call then fails in checkReady.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        // Resolving the intent first means a device without the billing service reports
        // unavailable without trying to bind.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        boolean bound = false;
        try {
            // bindService is called only when at least one service resolved; a false return and a
            // SecurityException both lead to the failure report below.
            bound = services != null && !services.isEmpty()
                    && mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "Not allowed to bind to the billing service", e);
        }
        if (!bound) {
            // The connection is cleared so that dispose does not unbind a connection that was
            // never bound.
            mServiceConn = null;
            // On this path the listener is called synchronously, before startSetup returns.
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // A second call finds both fields null, skips unbinding and only resets state.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * This method is public so a caller can clear a flag left set, for example by a purchase
     * result that never reached handleActivityResult.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // This overload is for in-app, non-subscription items.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // The checks run in order: setup and busy state first, then subscription support for
        // "subs"; the first failure found is the one reported.
        IabResult failure = checkReady();
        if (failure == null && ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            failure = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        }
        if (failure == null) {
            try {
                logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
                // A bundle without RESPONSE_CODE counts as OK here, as everywhere getResponseCode
                // is used.
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, itemType, extraData);
                int response = getResponseCode(buyIntentBundle);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    failure = new IabResult(response, "Unable to buy item");
                } else {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    // The flow's state is stored before the screen starts, because
                    // handleActivityResult needs the request code, listener and item type to
                    // finish it.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    mPurchasingItemType = itemType;
                    mAsyncInProgress = true;
                    // The answer arrives in act's onActivityResult under requestCode; the activity
                    // must pass it to handleActivityResult, or mAsyncInProgress stays set.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    // No listener call happens on this path; handleActivityResult makes it later.
                    return;
                }
            } catch (IntentSender.SendIntentException e) {
                failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            }
            // This undoes the busy state and drops the stored listener; clearing them does nothing
            // harmful when the failure came before they were set.
            flagEndAsync();
            mPurchaseListener = null;
        }
        // Every failure path reports here synchronously, with a null purchase.
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Hands on the result of the store's purchase screen. Returns false when it is not the purchase
     * flow's result, so that the activity handles it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or no pending flow, are left to the activity. A result is handled
        // at most once, because the listener is cleared before it is called.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A null intent counts as a bad response; otherwise the code is read from its extras.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Because of this order, a non-OK result code always reports -1005, whatever the extras
        // hold.
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (purchaseData == null || signature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
        } else {
            try {
                // The purchase is parsed before verifying so that the failure message can name the
                // SKU. On a verification failure the listener still receives this parsed purchase,
                // together with the failed result.
                purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                            "Signature verification failed for sku " + purchase.getSku());
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * SKU details are fetched only when querySkuDetails is true, and only for moreSkus, as in-app
     * items.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener, Context context) {
        IabResult failure = checkReady();
        if (failure != null) {
            listener.onQueryInventoryFinished(failure, null);
            return;
        }
        // The flag is set on the calling thread before the worker starts, so a second call made at
        // once is refused by checkReady.
        mAsyncInProgress = true;
        // The worker uses this reference, taken now, and does not read mService later.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                int response;
                try {
                    // The steps are: owned in-app purchases, then in-app product details, then
                    // owned subscriptions when setup found them supported. The first non-OK code
                    // skips the remaining steps.
                    response = queryPurchases(service, inv, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(service, inv, ITEM_TYPE_INAPP, moreSkus);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        response = queryPurchases(service, inv, ITEM_TYPE_SUBS);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory.");
                // On any failure the listener gets null, not a partly filled inventory.
                final Inventory inventory = result.isSuccess() ? inv : null;
                mHandler.post(new Runnable() {
                    public void run() {
                        // The flag is cleared on the main thread right before the listener runs,
                        // so the listener can start the next operation.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        IabResult failure = checkReady();
        if (failure != null) {
            listener.onConsumeFinished(purchase, failure);
            return;
        }
        mAsyncInProgress = true;
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The store consumes by token; the SKU only goes into the message.
                    int response = service.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult consumeResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        }).start();
    }

    /** Null when the helper can talk to the store now, else the failure to report. */
    IabResult checkReady() {
        // Both failures share IABHELPER_NOT_READY and differ only in their message.
        if (!mSetupDone || mService == null) {
            return new IabResult(IABHELPER_NOT_READY, "In-app billing is not set up.");
        }
        if (mAsyncInProgress) {
            return new IabResult(IABHELPER_NOT_READY, "Another in-app billing operation is in progress.");
        }
        return null;
    }

    int queryPurchases(IInAppBillingService service, Inventory inv, String itemType)
            throws RemoteException, JSONException {
        String continueToken = null;
        // The store answers in pages, each with a continuation token; the loop ends when the token
        // is null or empty.
        do {
            Bundle owned = service.getPurchases(API_VERSION, mPackageName, itemType, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseData = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Entries that fail the signature check are logged and skipped. Passing ones are keyed
            // by SKU, so a later entry for the same SKU replaces an earlier one.
            for (int i = 0; purchaseData != null && i < purchaseData.size(); i++) {
                if (verifyPurchase(mSignatureBase64, purchaseData.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(itemType, purchaseData.get(i), signatures.get(i));
                    inv.mPurchaseMap.put(purchase.getSku(), purchase);
                } else {
                    Log.w(TAG, "Purchase signature verification failed; not adding item.");
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(IInAppBillingService service, Inventory inv, String itemType, List<String> skus)
            throws RemoteException, JSONException {
        // No SKUs means no remote call and success, with mSkuMap left empty.
        if (skus == null || skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle query = new Bundle();
        // The list is copied into an ArrayList because putStringArrayList accepts only that type.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, mPackageName, itemType, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // An OK code that comes with no details list is treated as a bad response.
        if (detailsList == null) return IABHELPER_BAD_RESPONSE;
        for (String json : detailsList) {
            SkuDetails skuDetails = new SkuDetails(itemType, json);
            inv.mSkuMap.put(skuDetails.mSku, skuDetails);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** The store leaves the response code out when all went well. */
    static int getResponseCode(Bundle bundle) {
        // For example, a missing key gives 0, an Integer or Long 3 gives 3, and a String value
        // gives -1002.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Number) return ((Number) code).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /** Checks the store's signature (SHA1withRSA) of a purchase with the app's public key. */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any empty input fails before the key is built.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key is Base64 of an X.509 public key encoding. Bad Base64 throws
            // IllegalArgumentException, which is caught below like a bad key or signature.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}

/*
 * Robolectric tests of the billing path, with an InAppBillingService bound where IabHelper looks
 * for the store. They cover setup with and without the store, the inventory's product list, and
 * launching the purchase screen from settings and from the image screen's limit dialog. They also
 * feed the screen's answer back, consume a purchase and try subscriptions. Each test starts from
 * AppTest's device state and checks the "timer" preferences, the settings list size, the product
 * array or the intent handed to the store.
 */
package com.lorlalin.timercamera.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.lorlalin.timercamera.Admob.AdMobAdView;
import com.lorlalin.timercamera.R;
import com.lorlalin.timercamera.inapp.util.IabHelper;
import com.lorlalin.timercamera.inapp.util.InAppUtil;
import com.lorlalin.timercamera.inapp.util.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppTest extends AppTest {

    /** The device's part: the store's billing service is installed and answers the bind intent. */
    InAppBillingService installStore() {
        InAppBillingService store = new InAppBillingService(app);
        Intent bind = new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.STORE_PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = IabHelper.STORE_PACKAGE;
        info.serviceInfo.name = "BillingService";
        // Both registrations are needed: startSetup resolves the bind intent before binding, so
        // without this resolve info it reports the service unavailable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding the intent hands back this service object, so onServiceConnected receives it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(IabHelper.STORE_PACKAGE, "BillingService"), store);
        return store;
    }

    /**
     * The settings screen is returned only after background work has filled
     * InAppClass.productResponseArray, with idleUntil polling the main looper.
     */
    TimerCameraSettingActivity settingsAfterInventory() throws Exception {
        TimerCameraSettingActivity activity = Robolectric.setupActivity(TimerCameraSettingActivity.class);
        idleUntil(() -> InAppClass.productResponseArray != null);
        return activity;
    }

    /**
     * Checks that the last intent-sender launch used InAppClass.RC_REQUEST and unwraps the intent
     * saved in its pending intent. The tests inspect that intent's extras and can feed it back to
     * onActivityResult.
     */
    static Intent storeScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(InAppClass.RC_REQUEST, request.requestCode);
        return shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    }

    static int listSize(Activity activity) {
        return ((ListView) activity.findViewById(R.id.settingListView)).getAdapter().getCount();
    }

    @Test
    public void inventoryWithTheStoreKeepsTheUserFree() throws Exception {
        installStore();
        settingsAfterInventory();
        JSONObject product = InAppClass.productResponseArray.getJSONObject(0);
        assertEquals(InAppUtil.upgradepro_id, product.getString("productId"));
        // The status is compared as the string "false", not as a boolean.
        assertEquals("false", product.getString("purchaseStatus"));
        assertEquals(123789, prefs.getInt("IsUpgrade", 0));
    }

    @Test
    public void withoutTheStoreSetUpFailsQuietlyAndUpgradeFails() throws Exception {
        TimerCameraSettingActivity activity = Robolectric.setupActivity(TimerCameraSettingActivity.class);
        // This runs the main looper once. With no resolve info registered, setup has already
        // failed synchronously, so isSetupDone stays false.
        idleUntil(() -> true);
        assertFalse(InAppClass.mHelper.isSetupDone());
        ListView list = activity.findViewById(R.id.settingListView);
        // In these tests the first row launches the upgrade. With setup failed, the click must
        // change neither the preference nor the seven-row list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(123789, prefs.getInt("IsUpgrade", 0));
        assertEquals(7, listSize(activity));
    }

    @Test
    public void upgradeLaunchesTheStoreWhoseUnpaidAnswerFails() throws Exception {
        installStore();
        TimerCameraSettingActivity activity = settingsAfterInventory();
        ListView list = activity.findViewById(R.id.settingListView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent screen = storeScreen(activity);
        assertEquals(InAppUtil.upgradepro_id, screen.getStringExtra("ITEM_ID"));

        // The unchanged purchase-screen intent is passed back as the result, and the test expects
        // this to leave the user free.
        activity.onActivityResult(InAppClass.RC_REQUEST, Activity.RESULT_OK, screen);
        assertEquals(123789, prefs.getInt("IsUpgrade", 0));
        assertEquals(7, listSize(activity));
    }

    @Test
    public void limitDialogUpgradeNowLaunchesTheStore() throws Exception {
        installStore();
        // freeuserlimit is set to 7913 before the image screen starts; the test then expects
        // button2 to open a dialog whose positive button launches the store.
        prefs.edit().putInt("freeuserlimit", 7913).commit();
        ShowImageActivity activity = Robolectric.buildActivity(ShowImageActivity.class,
                new Intent(app, ShowImageActivity.class).putExtra("Method", picture("photo.png", 20, 20).getPath()))
                .setup().get();
        // Polls until the product array exists and button2 is enabled.
        idleUntil(() -> InAppClass.productResponseArray != null && activity.findViewById(R.id.button2).isEnabled());
        activity.findViewById(R.id.button2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals(InAppUtil.upgradepro_id, storeScreen(activity).getStringExtra("ITEM_ID"));
    }

    @Test
    public void purchaseGivenWithoutTheAppsSignatureNeverUpgrades() throws Exception {
        InAppBillingService store = installStore();
        // The store holds a purchase carrying the signature string given here. The test expects it
        // neither to count in the inventory nor to upgrade through the purchase screen.
        store.givePurchase(InAppUtil.upgradepro_id, "inapp", "c2lnbmF0dXJl");
        TimerCameraSettingActivity activity = settingsAfterInventory();
        assertEquals("false", InAppClass.productResponseArray.getJSONObject(0).getString("purchaseStatus"));

        InAppClass.onUpgradeAppButtonClicked(InAppUtil.upgradepro_id);
        Intent screen = storeScreen(activity);
        // The answer holds purchase data, yet the user must stay free.
        assertTrue(screen.hasExtra("INAPP_PURCHASE_DATA"));
        activity.onActivityResult(InAppClass.RC_REQUEST, Activity.RESULT_OK, screen);
        assertEquals(123789, prefs.getInt("IsUpgrade", 0));
    }

    @Test
    public void successfulPurchaseTurnsSettingsProAndHidesAds() throws Exception {
        // The banner has to exist first, because hideADS does nothing when adView is null and
        // setUpDevice clears it.
        AdMobAdView.createAdView(app);
        TimerCameraSettingActivity activity = Robolectric.setupActivity(TimerCameraSettingActivity.class);
        // Calls the ResponseInterface callback directly, as a finished purchase flow would,
        // without any store involved.
        activity.finishResponse(null, InAppUtil.upgradepro_id, "Success");
        idleUntil(() -> true);
        assertEquals(987123, prefs.getInt("IsUpgrade", 0));
        assertEquals(6, listSize(activity));
        assertEquals(android.view.View.GONE, AdMobAdView.adView.getVisibility());
    }

    @Test
    public void consumeAndSubscriptionGoThroughTheStore() throws Exception {
        InAppBillingService store = installStore();
        store.givePurchase("gas", "inapp", "c2lnbmF0dXJl");
        TimerCameraSettingActivity activity = settingsAfterInventory();
        Bundle owned = store.getPurchases(3, app.getPackageName(), "inapp", null);
        // The Purchase is rebuilt from the store's own data list, so its token is the one the
        // store issued; consumeAsync sends only that token.
        Purchase gas = new Purchase("inapp", owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0), "c2lnbmF0dXJl");
        InAppClass.consumeproduct(gas, "gas");
        // The first consume empties the store's item list; the second, with the same token, is
        // expected to end in an error dialog.
        idleUntil(() -> store.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());

        InAppClass.consumeproduct(gas, "gas");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Error while consuming"));

        // A "subs" item type in the store's intent is reached only when setup found subscriptions
        // supported.
        InAppClass.onInfiniteGasButtonClicked("monthly_plan");
        Intent screen = storeScreen(activity);
        assertEquals("monthly_plan", screen.getStringExtra("ITEM_ID"));
        assertEquals("subs", screen.getStringExtra("ITEM_TYPE"));
    }

    @Test
    public void withoutTheStoreSubscriptionsAreRefused() throws Exception {
        // No store is installed, so setup fails, and the test expects a dialog about unsupported
        // subscriptions instead of a purchase screen.
        Robolectric.setupActivity(TimerCameraSettingActivity.class);
        InAppClass.onInfiniteGasButtonClicked("monthly_plan");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Subscriptions not supported"));
    }
}

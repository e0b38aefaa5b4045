/*
 * Shows the app's settings list and acts on taps on its rows: it opens sub-settings, toggles the
 * timer sound preference, starts the Pro purchase, or opens store pages. The list content and the
 * ad display depend on the IsUpgrade value kept in the "timer" SharedPreferences. onCreate reads
 * that value, and the purchase callbacks initResponse and finishResponse rewrite it. On Android M
 * and later, onCreate and each resume after a pause check the camera and storage permissions; if
 * either is missing, the activity hands over to CameraExampleActivity and finishes. CustomAdapter
 * builds rows from the shared static itemList and shows a switch only on the timer sound row.
 */
package com.lorlalin.timercamera.myapplication;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorlalin.timercamera.Admob.AdMobAdView;
import com.lorlalin.timercamera.R;
import com.lorlalin.timercamera.inapp.commaninapplibrary.ResponseInterface;
import com.lorlalin.timercamera.inapp.util.InAppDetailKey;
import com.lorlalin.timercamera.inapp.util.InAppUtil;
import com.lorlalin.timercamera.inapp.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerCameraSettingActivity extends AppCompatActivity implements ResponseInterface {

    /**
     * Static, so it is shared by every instance; onCreate and finishResponse replace it, and
     * CustomAdapter reads it on each getCount and getView.
     */
    private static ArrayList<String> itemList = new ArrayList<String>();
    /**
     * These labels are compared with the text of the tapped row, so they must match the strings in
     * the free and pro setting arrays exactly, or the tap does nothing.
     */
    private static String UPGRAGE_ID = "Upgrade to Pro";
    private static String TIMER_SOUND_ID = "Timer Sound";
    private static String SOUND_PACK_ID = "Sound Pack";
    private static String GRID_ID = "Camera Grid Option";
    private static String MOREAPP_ID = "More Apps";
    private static String ABOUT_ID = "About The App";
    private static String RATE_ID = "Rate This App";

    CustomAdapter listAdapter;
    SharedPreferences timerPreference;
    SharedPreferences.Editor preferenceEditor;
    /**
     * Mirrors the "IsUpgrade" preference; 123789 selects the free-user list and ads, and the
     * purchase callbacks write 987123 after a purchase.
     */
    int IsUpgrade = 0;
    AlertDialog alertDialog;
    AlertDialog.Builder builder;
    /**
     * Index of the Timer Sound row; getView recomputes it as 1 for the free list and 0 for the pro
     * list.
     */
    int soundOnOffPosition = 1;

    /**
     * Set by getMessageForRational when any requested permission is not granted; permissionAccess
     * reads it afterwards.
     */
    public boolean requiredAnyPermission = false;
    public int permissionCounter = 0;
    public int permissionCounterWithoutRational = 0;
    public int permissionCounterShouldRational = 0;
    /**
     * Keeps the permission check to one run per visible cycle: onCreate sets it, so the first
     * onResume skips the check, and onPause clears it for the next resume.
     */
    private boolean askedForPermissionAlready = false;

    private ListView settingListview;

    LinearLayout mainLayout;

    AdapterView.OnItemClickListener onitemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // parent's children are only the visible rows, so the adapter position is shifted by
            // the first visible position to find the tapped row view.
            int firstListItemPosition = settingListview.getFirstVisiblePosition();
            View childView = parent.getChildAt(position - firstListItemPosition);
            TextView text = (TextView) childView.findViewById(R.id.listItem);
            String listItem = text.getText().toString();

            if (listItem.equals(UPGRAGE_ID)) {
                InAppClass.onUpgradeAppButtonClicked(InAppUtil.upgradepro_id);
            } else if (listItem.equals(GRID_ID)) {
                InAppClass.destroy();
                Intent newIntent = new Intent(TimerCameraSettingActivity.this, SubSettingActivity.class);
                newIntent.putExtra("Act", GRID_ID);
                startActivity(newIntent);
            } else if (listItem.equals(SOUND_PACK_ID)) {
                // The sound pack opens only when the stored value is 987123; any other value shows
                // the upgrade prompt instead.
                if (IsUpgrade == 987123) {
                    InAppClass.destroy();
                    Intent newIntent = new Intent(TimerCameraSettingActivity.this, SubSettingActivity.class);
                    newIntent.putExtra("Act", SOUND_PACK_ID);
                    startActivity(newIntent);
                } else {
                    showLimitDialog();
                }
            } else if (listItem.equals(TIMER_SOUND_ID)) {
                Switch soundSwitch = (Switch) childView.findViewById(R.id.setSwitch);
                // Flips SoundOn between 1 and 0, where a missing key counts as 1 (on); the switch
                // is updated directly, and the value is committed at once so getView shows the
                // same state on redraw.
                if (timerPreference.getInt("SoundOn", 1) == 0) {
                    soundSwitch.setChecked(true);
                    preferenceEditor.putInt("SoundOn", 1);
                } else {
                    soundSwitch.setChecked(false);
                    preferenceEditor.putInt("SoundOn", 0);
                }
                preferenceEditor.commit();
            } else if (listItem.equals(ABOUT_ID)) {
                startActivity(new Intent(TimerCameraSettingActivity.this, AboutAppActivity.class));
            } else if (listItem.equals(RATE_ID)) {
                // Tries the Play Store app's market URI first; if no activity handles it, the web
                // URL with the same package name is opened instead.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            } else if (listItem.equals(MOREAPP_ID)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:Sample+Studio")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/search?q=pub:Sample+Studio")));
                }

            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        if (!askedForPermissionAlready) {
            askedForPermissionAlready = true;
            Log.d("MMM" + this,"onResume()  permissionAccess();  fired!");
            permissionAccess();
        }



        // Any exception from setting up billing is swallowed, so the rest of onResume still runs.
        try {
            initializeInapp();
        } catch (Exception e) {

        }
        // Ads are attached only for the free value; the 200 ms delay lets the layout settle before
        // the shared ad view is moved in.
        if (IsUpgrade == 123789) {
            Handler adHandler = new Handler();
            adHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AdMobAdView.adView != null) {
                        // The ad view is a shared static view that may still sit in another
                        // screen's layout, and a View can have only one parent, so it is detached
                        // first.
                        if (AdMobAdView.adView.getParent() != null) {
                            ViewGroup tempVg = (ViewGroup) AdMobAdView.adView.getParent();
                            tempVg.removeView(AdMobAdView.adView);
                        }
                        try {
                            mainLayout.addView(AdMobAdView.adView);
                        } catch (Exception e) {
                        }

                    }
                }
            }, 200);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag here makes the permission check run again on the next onResume.
        askedForPermissionAlready = false;
        Log.d("MMM" + this,"onPause();  fired!");
    }



    /**
     * On versions below M nothing happens, because permissions are granted at install time.
     */
    private void permissionAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Counters and the flag are reset first, because getMessageForRational only ever sets
            // requiredAnyPermission to true.
            requiredAnyPermission = false;
            permissionCounter = 0;
            permissionCounterWithoutRational = 0;
            permissionCounterShouldRational = 0;
            String[] myPermissions = new String[]{
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            getMessageForRational(myPermissions);
            Log.d("MMM" + this,"onResume() requiredAnyPermission = " + requiredAnyPermission);
            // If any permission is missing, control moves to CameraExampleActivity, any field
            // dialog still showing is dismissed, and this screen finishes.
            if (requiredAnyPermission && !isFinishing()) {
                Intent intent = new Intent(this, CameraExampleActivity.class);
                startActivity(intent);
                if (alertDialog != null && alertDialog.isShowing() ) {
                    alertDialog.dismiss();
                }
                finish();
            }
        }
    }


    /**
     * Counts the permissions that are not granted and builds a message from those Android says
     * need a rationale. Example: if both need one, the text is "Camera & Storage & ", which is
     * trimmed to "Camera & Storage" and then gets "."; if permissions are missing but none needs a
     * rationale, the result is just ".".
     */
    private String getMessageForRational(String myPermissions[]) {
        Log.d("MMM" + this,"getMessageForRational() fired!");
        permissionCounter = 0;
        permissionCounterWithoutRational = 0;
        permissionCounterShouldRational = 0;
        String rationaleMessage = "";
        for (String permission : myPermissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionCounter++;
                    // Only ever set to true here; the caller resets it before each run.
                    requiredAnyPermission = true;
                    if (shouldShowRequestPermissionRationale(permission)) {
                        permissionCounterShouldRational++;
                        if (permission == android.Manifest.permission.CAMERA)
                            rationaleMessage += getString(R.string.permission_CAMERA) + " & ";
                        else if (permission == android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            rationaleMessage += getString(R.string.permission_WRITE_EXTERNAL_STORAGE) + " & ";

                    } else {
                        permissionCounterWithoutRational++;
                    }
                }
            }
        }
        Log.d("MMM" + this,"getMessageForRational() requiredAnyPermission = " + requiredAnyPermission);
        if ( requiredAnyPermission ) {

            // Removes the trailing " & " separator, which is three characters, left by the last
            // appended entry.
            if (!rationaleMessage.equals("") && rationaleMessage.length() > 3 && rationaleMessage.endsWith("& ")) {
                rationaleMessage = rationaleMessage.substring(0, rationaleMessage.length() - 3);
            }
            rationaleMessage += ".";

        }
        return rationaleMessage;
    }





    /**
     * Billing is torn down before the screen closes, as on the home button and before opening a
     * sub-setting screen.
     */
    public void onBackPressed() {
        InAppClass.destroy();
        finish();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#f0f0f0")));
        setTitle(Html.fromHtml("<font color=#000000>Settings</font>"));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        try {
            // Looks up the platform's own "up" ImageView to replace its icon; if any step throws,
            // the support action bar's home-as-up indicator is set instead.
            int id = Resources.getSystem().getIdentifier("up", "id", "android");
            if (id > 0) {
                ImageView up = (ImageView) findViewById(id);
                up.setImageResource(R.drawable.ic_action_back);
            }
        } catch (Exception e) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        }

        setContentView(R.layout.setting);

        // Runs the permission check once at creation and sets the flag, so the onResume that
        // follows does not repeat it.
        if (!askedForPermissionAlready) {
            askedForPermissionAlready = true;
            Log.d("MMM" + this,"onCreate()  permissionAccess();  fired!");
            permissionAccess();
        }

        timerPreference = getSharedPreferences("timer", Context.MODE_PRIVATE);
        preferenceEditor = timerPreference.edit();


        // When no value is stored, the free value 123789 is used, so a fresh install gets the free
        // list and ads.
        IsUpgrade = timerPreference.getInt("IsUpgrade", 123789);

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);


        settingListview = (ListView) findViewById(R.id.settingListView);
        settingListview.setOnItemClickListener(onitemClickListener);
        // The row order differs between the two arrays, which is why getView places the sound
        // switch at index 1 or 0.
        if (IsUpgrade == 123789) {
            itemList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.freeuser_setting_array)));
        } else {
            itemList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.prouser_setting_array)));
        }

        listAdapter = new CustomAdapter(TimerCameraSettingActivity.this);
        settingListview.setAdapter(listAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            InAppClass.destroy();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers the single Pro SKU; if the first setup throws, an existing helper is destroyed and
     * setup is retried once, and a second failure goes up to onResume's catch.
     */
    private void initializeInapp() {
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(InAppUtil.upgradepro_id);
        try {
            InAppClass.init(this, skuList, InAppUtil.base64EncodedPublicKey);
            InAppClass.callActivity(this);
        } catch (Exception e) {
            if (InAppClass.mHelper != null) {
                InAppClass.destroy();
            }
            InAppClass.init(this, skuList, InAppUtil.base64EncodedPublicKey);
            InAppClass.callActivity(this);
        }
    }

    /**
     * Reads the product array left in InAppClass and stores 987123 or 123789 for each entry, based
     * on its purchase status; with several entries the last one decides. An empty array, or any
     * exception, leaves the state as it was.
     */
    public void initResponse() {

        try {
            JSONArray myListsAll = InAppClass.productResponseArray;

            if (myListsAll.length() > 0) {
                for (int i = 0; i < myListsAll.length(); i++) {
                    JSONObject jsonobject = (JSONObject) myListsAll.get(i);
                    if (jsonobject.optString(InAppDetailKey.product_purchase_status).equals("true")) {
                        preferenceEditor.putInt("IsUpgrade", 987123);
                    } else {
                        preferenceEditor.putInt("IsUpgrade", 123789);
                    }
                    preferenceEditor.commit();
                    // The field is reloaded from the preference just committed, so the two always
                    // agree.
                    IsUpgrade = timerPreference.getInt("IsUpgrade", 123789);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * On "Success" the list switches to the pro array at once and ads are hidden; any other status
     * stores the free value. Both branches commit and then reload the field.
     */
    public void finishResponse(Purchase purchase, String sku, String StatusValues) {

        if (StatusValues.equals("Success")) {
            preferenceEditor.putInt("IsUpgrade", 987123);
            itemList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.prouser_setting_array)));
            listAdapter.notifyDataSetChanged();
            AdMobAdView.hideADS();
        } else {
            preferenceEditor.putInt("IsUpgrade", 123789);
        }
        preferenceEditor.commit();
        IsUpgrade = timerPreference.getInt("IsUpgrade", 123789);
    }

    /**
     * The result goes to the billing helper first; super is called only when a helper exists and
     * it did not handle the result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (InAppClass.mHelper != null) {
            if (!InAppClass.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Builds the upgrade prompt, which cannot be dismissed by touching outside it.
     */
    private void showLimitDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(Html.fromHtml("<font color="
                + getString(R.string.schdeule_dialog_whoops_title_color) + ">"
                + "Unlock New Features" + "</font>"));
        dialogBuilder.setMessage(getString(R.string.setting_whoops_message));

        dialogBuilder.setPositiveButton(Html.fromHtml("<font color="
                        + getString(R.string.schdeule_dialog_title_color) + ">"
                        + getString(R.string.schdeule_dialog_whoops_upgradenow)
                        + "</font>"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Records that the purchase was started from this prompt before the
                        // upgrade flow begins.
                        preferenceEditor.putString("upgradeCall", "limitDialog");
                        preferenceEditor.commit();
                        InAppClass.onUpgradeAppButtonClicked(InAppUtil.upgradepro_id);
                    }
                });

        dialogBuilder.setNegativeButton(getString(R.string.schdeule_dialog_whoops_upgradelater),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Builds one row per itemList entry and reads the activity's IsUpgrade and timerPreference
     * when binding.
     */
    public class CustomAdapter extends BaseAdapter {

        Context context;
        int[] imageId;
        LayoutInflater inflater = null;

        public CustomAdapter(TimerCameraSettingActivity mainActivity) {
            context = mainActivity;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a data object; the click listener reads the
            // row's text instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class Holder {
            Switch soundSwitch;
            TextView tv;

        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A new row is inflated on every call, so convertView is not reused and the Holder is
            // not stored on the row.
            Holder holder = new Holder();
            View rowView;

            rowView = inflater.inflate(R.layout.custom_list_item, null);

            holder.tv = (TextView) rowView.findViewById(R.id.listItem);
            holder.soundSwitch = (Switch) rowView.findViewById(R.id.setSwitch);
            holder.tv.setText(itemList.get(position));
            // The same IsUpgrade test that chose the list array decides which index holds the
            // sound toggle.
            if (IsUpgrade == 123789) {
                soundOnOffPosition = 1;
            } else {
                soundOnOffPosition = 0;
            }
            if (position == soundOnOffPosition) {
                holder.soundSwitch.setVisibility(View.VISIBLE);
                // A missing SoundOn value counts as on, matching the default the click handler
                // uses when toggling.
                if (timerPreference.getInt("SoundOn", 1) == 0) {
                    holder.soundSwitch.setChecked(false);
                } else {
                    holder.soundSwitch.setChecked(true);
                }
            } else {
                holder.soundSwitch.setVisibility(View.GONE);
            }

            return rowView;
        }

    }
}

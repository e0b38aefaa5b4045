/*
 * Lets the user pick one row from a single-choice list, either a sound pack or a camera grid
 * option, depending on the "Act" intent extra, and saves the row index in the "timer" preferences
 * under "Sound" or "GridLine". On Android M and later it checks camera and storage permissions
 * once per pause-resume cycle; if any is missing it opens CameraExampleActivity and closes itself.
 * While "IsUpgrade" is not stored, it moves the shared AdMob banner into this screen's layout
 * after a short delay. Tapping a sound row also plays that sound once.
 */
package com.lorlalin.timercamera.myapplication;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorlalin.timercamera.Admob.AdMobAdView;
import com.lorlalin.timercamera.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SubSettingActivity extends AppCompatActivity {

   private ListView subSettingListview;
   /**
    * Static, so it outlives the activity; each onCreate replaces it with the sound or grid entries
    * for the current mode.
    */
   private static ArrayList<String> itemList = new ArrayList<>();
   /**
    * Only SOUND_PACK_ID is compared against the "Act" extra; any other value, GRID_ID included,
    * selects grid mode.
    */
   private static String SOUND_PACK_ID = "Sound Pack", GRID_ID = "Camera Grid Option";

   String Act;
   SharedPreferences timerPreference;
   SharedPreferences.Editor preferenceEditor;
   ArrayAdapter<String> listAdapter;
   LinearLayout mainLayout;
   AlertDialog.Builder builder;
   AlertDialog alertDialog;

   /**
    * These counters are filled by getMessageForRational, but permissionAccess reads only
    * requiredAnyPermission.
    */
   public boolean requiredAnyPermission = false;
   public int permissionCounter = 0;
   public int permissionCounterWithoutRational = 0;
   public int permissionCounterShouldRational = 0;
   /**
    * Keeps the permission check to one run per visible period: onCreate sets it so the onResume
    * right after skips the check, and onPause clears it so the next resume checks again.
    */
   private boolean askedForPermissionAlready = false;

   @SuppressWarnings("ResourceType")
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#f0f0f0")));
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      try {
         // replace the system up arrow with the app's back icon
         int upId = Resources.getSystem().getIdentifier("up", "id", "android");
         if (upId > 0) {
            ImageView up = (ImageView) findViewById(upId);
            up.setImageResource(R.drawable.ic_action_back);
         }
      } catch (Exception e) {
         // fall back to the action bar's up indicator
         getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
      }

      // The layout must be set before the findViewById calls below, or they return null.
      setContentView(R.layout.setting);

      // --- start permission
      if (!askedForPermissionAlready) {
         askedForPermissionAlready = true;
         Log.d("MMM" + this, "onCreate()  permissionAccess();  fired!");
         permissionAccess();
      }
      //---end permission

      mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

      // The starting intent must supply "Act"; every mode branch below and the click listener call
      // equals on it.
      Act = getIntent().getStringExtra("Act");

      timerPreference = getSharedPreferences("timer", Context.MODE_PRIVATE);
      preferenceEditor = timerPreference.edit();

      subSettingListview = (ListView) findViewById(R.id.settingListView);

      // The listener reads Act and preferenceEditor, both of which are assigned in this method
      // before any click can arrive.
      subSettingListview.setOnItemClickListener(onitemClickListener);

      if (Act.equals(SOUND_PACK_ID)) {
         setTitle(Html.fromHtml("<font color=#000000>Sound Pack</font>"));

         String[] mSoundArray = getResources().getStringArray(R.array.sound_array);
         itemList = new ArrayList<>(Arrays.asList(mSoundArray));
         listAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.single_choice_list, itemList);

      } else {
         setTitle(Html.fromHtml("<font color=#000000>Camera Grid</font>"));

         String[] mGridArray = getResources().getStringArray(R.array.grid_array);
         itemList = new ArrayList<>(Arrays.asList(mGridArray));
         listAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.single_choice_list, itemList);
      }

      subSettingListview.setAdapter(listAdapter);
      // Single choice mode makes setItemChecked below show exactly one checked row.
      subSettingListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

      // set RADIO Button saved items
      if (Act.equals(SOUND_PACK_ID)) {
         // Defaults when nothing is saved: the first sound (0) and the second grid row (1).
         int pos = timerPreference.getInt("Sound", 0);
         subSettingListview.setItemChecked(pos, true);
      } else {
         int pos = timerPreference.getInt("GridLine", 1);
         subSettingListview.setItemChecked(pos, true);
      }

   }

   @Override
   protected void onResume() {
      // --- start permission
      if (!askedForPermissionAlready) {
         askedForPermissionAlready = true;
         Log.d("MMM" + this, "onResume()  permissionAccess();  fired!");
         permissionAccess();
      }
      //---end permission

      // --- used to show Ad
      if (timerPreference.getInt("IsUpgrade", 123789) == 123789) {
         final Handler adHandler = new Handler();
         // The banner is a single shared view, and a view may have only one parent, so it is
         // detached from its previous layout before being added here 200 ms later.
         adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               if (AdMobAdView.adView != null) {
                  if (AdMobAdView.adView.getParent() != null) {
                     ViewGroup tempVg = (ViewGroup) AdMobAdView.adView.getParent();
                     tempVg.removeView(AdMobAdView.adView);
                  }

                  try {
                     // Any failure while adding the banner is ignored, and the screen stays
                     // without an ad.
                     mainLayout.addView(AdMobAdView.adView);
                  } catch (Exception e) {

                  }
               }
            }
         }, 200);
      }

      super.onResume();
   }

   @Override
   protected void onPause() {
      super.onPause();
      askedForPermissionAlready = false;
      Log.d("MMM" + this, "onPause();  fired!");
   }

   @TargetApi(Build.VERSION_CODES.M)
   private void permissionAccess() {

      // Runtime permissions exist only from M onward; older devices skip the whole check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         requiredAnyPermission = false;
         permissionCounter = 0;
         permissionCounterWithoutRational = 0;
         permissionCounterShouldRational = 0;
         String[] myPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
         getMessageForRational(myPermissions);
         Log.d("MMM" + this, "onResume() requiredAnyPermission = " + requiredAnyPermission);

         // When a permission is missing, this screen hands control to CameraExampleActivity. It
         // also dismisses any showing dialog before finishing, so the dialog's window is not
         // leaked.
         if (requiredAnyPermission) {
            if (!isFinishing()) {
               Intent intent = new Intent(SubSettingActivity.this, CameraExampleActivity.class);
               startActivity(intent);
               if (alertDialog != null && alertDialog.isShowing()) {
                  alertDialog.dismiss();
               }
               SubSettingActivity.this.finish();
            }
         }
      }
   }

   @TargetApi(Build.VERSION_CODES.M)
   private String getMessageForRational(String[] myPermissions) {
      Log.d("MMM" + this, "getMessageForRational() fired!");
      permissionCounter = 0;
      permissionCounterWithoutRational = 0;
      permissionCounterShouldRational = 0;
      String rationaleMessage = "";
      for (String permission : myPermissions) {
         if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (SubSettingActivity.this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {
            permissionCounter++;
            requiredAnyPermission = true;

            if (shouldShowRequestPermissionRationale(permission)) {
               permissionCounterShouldRational++;
               // This compares references, which matches because myPermissions holds the Manifest
               // constants themselves.
               if (permission == Manifest.permission.CAMERA) {
                  rationaleMessage = rationaleMessage + getString(R.string.permission_CAMERA) + " & ";
               } else if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                  rationaleMessage = rationaleMessage + getString(R.string.permission_WRITE_EXTERNAL_STORAGE) + " & ";
               }
            } else {
               permissionCounterWithoutRational++;
            }

         }
      }

      Log.d("MMM" + this, "getMessageForRational() requiredAnyPermission = " + requiredAnyPermission);

      // Trimming example: with both rationales, the text "A & B & " loses its last three
      // characters, giving "A & B", then becomes "A & B.". If permissions are missing but none
      // needs a rationale, the result is just ".".
      if (requiredAnyPermission) {
         if (!rationaleMessage.equals("")) {
            if (rationaleMessage.length() > 3) {
               if (rationaleMessage.endsWith("& ")) {
                  rationaleMessage = rationaleMessage.substring(0, rationaleMessage.length() - 3);
               }
            }
         }
         rationaleMessage = rationaleMessage + ".";
      }

      return rationaleMessage;
   }


   // item click listener
   AdapterView.OnItemClickListener onitemClickListener = new AdapterView.OnItemClickListener() {
      public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
         if (Act.equals(SOUND_PACK_ID)) {

            // The index is staged here and written by the single commit at the end, shared by both
            // branches.
            preferenceEditor.putInt("Sound", position);
            MediaPlayer media;
            // Positions 0 to 9 map to their own raw sounds; any higher position plays the last
            // sound.
            if (position == 0)
               media = MediaPlayer.create(SubSettingActivity.this, R.raw.sound_1_digital_beep);
            else if (position == 1)
               media = MediaPlayer.create(SubSettingActivity.this, R.raw.sound_2_bicycle_bell);
            else if (position == 2)
               media = MediaPlayer.create(SubSettingActivity.this, R.raw.sound_2_cuckoo_clock_ring);
            else if (position == 3)
               media = MediaPlayer.create(SubSettingActivity.this, R.raw.sound_3_ding);
            else if (position == 4)
               media = MediaPlayer.create(SubSettingActivity.this, R.raw.sound_4_carnival_game_win);
            else if (position == 5)
               media = MediaPlayer.create(SubSettingActivity.this, R.raw.sound_5_cyber_beep);
            else if (position == 6)
               media = MediaPlayer.create(SubSettingActivity.this, R.raw.sound_6_chime_flourish);
            else if (position == 7)
               media = MediaPlayer.create(SubSettingActivity.this, R.raw.sound_7_genie_flourish);
            else if (position == 8)
               media = MediaPlayer.create(SubSettingActivity.this, R.raw.sound_8_counter);
            else if (position == 9)
               media = MediaPlayer.create(SubSettingActivity.this, R.raw.sound_9_whistle_referee);
            else
               media = MediaPlayer.create(SubSettingActivity.this, R.raw.sound_10_sf_beep);

            // Releases the player once playback ends, so each tap's player frees itself.
            media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
               public void onCompletion(MediaPlayer mp) {
                  mp.release();
               }
            });
            media.start();
         } else {
            preferenceEditor.putInt("GridLine", position);
         }
         // commit writes synchronously, so the saved choice is on disk before the handler returns.
         preferenceEditor.commit();
      }

   };

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The action bar's home arrow closes this screen rather than navigating up.
      if (item.getItemId() == android.R.id.home) {
         finish();
      }
      return super.onOptionsItemSelected(item);
   }

}

/*
 * Shows one photo or a ten-shot burst, lets the user open the current image in the Aviary editor,
 * and shares the edited result. It also limits edits for users who have not upgraded and places a
 * shared ad view. onCreate picks a mode from the "Method" extra: "Galllary" loads the intent's
 * data URI, "Brust" fills a ScrollGalleryView from the "BrustPictures" path list, and any other
 * value is parsed as a URI and loaded. Single images go through loadAsync and DownloadAsync, which
 * decode off the UI thread and pass the bitmap to the static setImageURI; static fields let the
 * static showImage path reach the same views from another thread. Editing reserves an output file
 * and launches the editor for a result; onActivityResult then swaps in the edited image and
 * updates the "timer" preferences that decide whether the next edit is allowed, and the in-app
 * purchase callbacks write the upgrade flag to those same preferences.
 */
package com.lorlalin.timercamera.myapplication;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aviary.android.feather.sdk.AviaryIntent;
import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;
import com.aviary.android.feather.sdk.internal.utils.DecodeUtils;
import com.aviary.android.feather.sdk.internal.utils.ImageInfo;
import com.aviary.android.feather.sdk.utils.AviaryIntentConfigurationValidator;
import com.lorlalin.timercamera.Admob.AdMobAdView;
import com.lorlalin.timercamera.R;
import com.lorlalin.timercamera.inapp.commaninapplibrary.ResponseInterface;
import com.lorlalin.timercamera.inapp.util.InAppDetailKey;
import com.lorlalin.timercamera.inapp.util.InAppUtil;
import com.lorlalin.timercamera.inapp.util.LogUtil;
import com.lorlalin.timercamera.inapp.util.Purchase;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowImageActivity extends AppCompatActivity implements ResponseInterface {

    public static final String LOG_TAG = MainActivity.class.getName();
    private static final String FOLDER_NAME = "Timer Camera";
    private static final int ACTION_REQUEST_FEATHER = 100;
    private static final int ACTION_REQUEST_GALLERY = 99;
    private static final int EXTERNAL_STORAGE_UNAVAILABLE = 1;
    /**
     * These views and values are static so the static showImage and setImageURI can reach the
     * current activity's views; onContentChanged reassigns the view references each time the
     * layout is set.
     */
    static View mImageContainer;
    static Uri mImageUri;
    static ProgressDialog progress;
    /**
     * pictureSaved is set to 1 by setPictureSave and polled by showImage; onCreate resets both it
     * and state to 0. volatile lets the polling thread see writes made on another thread.
     */
    static volatile int pictureSaved = 0, state;
    static String picturePath;
    static Uri getUpdateImage;
    static Activity activity;
    static ImageView mImage;
    static Button mEditButton, brustEditButton;
    /**
     * Path of the last editor output, set in onActivityResult; the single-image "Share Photo"
     * action sends this file.
     */
    String aviaryOutputPath = "";
    int lastSelectPosition = 0, lastSelectPosition2 = 0;
    // for brust camera
    ArrayList<String> brustImageList = new ArrayList<String>();
    LinearLayout mainLayout;
    RelativeLayout gallaryLayout, showcaseLayout;
    String methodString;
    ScrollGalleryView scrollGalleryView;
    /* package */ String mOutputFilePath;
    /**
     * Folder chosen once by createFolders; getNextFileName places editor output files here.
     */
    File mGalleryFolder;
    SharedPreferences timerPreference;
    SharedPreferences.Editor preferenceEditor;
    /**
     * Target decode size for single images, two thirds of the screen: a 1080x1920 screen gives
     * 720x1280.
     */
    int imageWidth, imageHeight;
    /**
     * Screen size in pixels, set only in burst mode before any burst bitmap is decoded;
     * decodeScaledBitmap samples images down to fit it.
     */
    private Point displayProps;

    /**
     * Records a finished capture for showImage; the absolute path is later both parsed as a URI
     * and decoded directly as a file.
     */
    public static void setPictureSave(File finalPicfile) {
        pictureSaved = 1;
        picturePath = finalPicfile.getAbsolutePath();
    }

    /**
     * Blocks the calling thread until a picture is recorded or state becomes non-zero, then shows
     * it. The view update is posted to the UI thread through setImageURI, so this is meant to run
     * off the UI thread.
     */
    public static void showImage() {
        // Polls every millisecond; state is only reset to 0 in onCreate here, so setPictureSave is
        // what ends the wait.
        while (state == 0 && pictureSaved != 1) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (pictureSaved == 1) {
            try {
                // The progress dialog is static and may be null or already detached; any failure
                // to dismiss it is swallowed.
                if (progress.isShowing())
                    progress.dismiss();
            } catch (Exception e) {
            }
            Log.v("picturePath", picturePath);
            // The full-size file is decoded on the calling thread without sampling before it is
            // handed to the UI thread.
            setImageURI(Uri.parse(picturePath), BitmapFactory.decodeFile(picturePath));
        }
    }

    AlertDialog.Builder builder;
    AlertDialog alertDialog;

    /**
     * State of the check for the required permissions [Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE].
     */
    public boolean requiredAnyPermission = false;
    /**
     * Filled by getMessageForRational: the number of missing permissions, of those with no
     * rationale to show, and of those with one.
     */
    public int permissionCounter = 0;
    public int permissionCounterWithoutRational = 0;
    public int permissionCounterShouldRational = 0;
    /**
     * Makes the permission check run once per visible period: onCreate or onResume sets it, and
     * onPause clears it.
     */
    private boolean askedForPermissionAlready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != savedInstanceState)
            mOutputFilePath = savedInstanceState.getString("output-file-path");
        // A new instance starts with no recorded picture, so showImage waits for a fresh
        // setPictureSave.
        pictureSaved = 0;
        state = 0;
        setContentView(R.layout.show_image);

        // Permission Detection for Android 6.0 (Marshmallow) [Start]
        if(!askedForPermissionAlready) {
            // The flag is set before the check so that the onResume which follows onCreate does
            // not repeat it.
            askedForPermissionAlready = true;
            Log.d("MMM" + this, "onCreate()  permissionAccess();  fired!");
            permissionAccess();
        }
        // Permission Detection for Android 6.0 (Marshmallow) [End]

        timerPreference = getSharedPreferences("timer", Context.MODE_PRIVATE);
        // One editor is shared by every preference write in this activity; each write path calls
        // commit itself.
        preferenceEditor = timerPreference.edit();

        // Stored for setImageURI, which needs an activity to post to the UI thread.
        activity = this;
        mImage = (ImageView) findViewById(R.id.image);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        scrollGalleryView = (ScrollGalleryView) findViewById(R.id.scroll_gallery_view);

        gallaryLayout = (RelativeLayout) findViewById(R.id.gallaryLayout);
        showcaseLayout = (RelativeLayout) findViewById(R.id.showcaseLayout);
        // The showcase overlay hides on the first touch and consumes that touch so it does not
        // reach the views below.
        showcaseLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                showcaseLayout.setVisibility(View.GONE);
                return true;
            }
        });
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#f0f0f0")));
        setTitle(Html.fromHtml("<font color=#000000>Photo</font>"));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // Looks up the framework "up" ImageView by name to replace its icon; if the lookup or
            // cast throws, the support action bar indicator is set instead.
            int up_id = Resources.getSystem().getIdentifier("up", "id", "android");
            if (up_id > 0) {
                ImageView up = (ImageView) findViewById(up_id);
                up.setImageResource(R.drawable.ic_action_back);
            }
        } catch (Exception e) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        }
        methodString = getIntent().getStringExtra("Method");
        // The "Method" extra must be present, and its exact string selects the mode.
        if (methodString.equals("Galllary")) {
            gallaryLayout.setVisibility(View.GONE);
            mImage.setVisibility(View.VISIBLE);
            // mEditButton and brustEditButton are already set here because setContentView
            // triggered onContentChanged.
            mEditButton.setVisibility(View.VISIBLE);
            loadAsync(getIntent().getData());

        } else if (methodString.equals("Brust")) {
            displayProps = getDisplaySize();
            mImage.setVisibility(View.GONE);
            mEditButton.setVisibility(View.GONE);
            gallaryLayout.setVisibility(View.VISIBLE);
            brustEditButton.setClickable(false);

            // The burst showcase appears only on the first burst launch: the default "yes" shows
            // it, and "no" is stored right away.
            if (timerPreference.getString("brustlaunch", "yes").equals("yes")) {
                showcaseLayout.setVisibility(View.VISIBLE);
                preferenceEditor.putString("brustlaunch", "no");
                preferenceEditor.commit();
            }
            brustImageList = getIntent().getStringArrayListExtra("BrustPictures");
            String TAG = ShowImageActivity.class.getName();
            Log.d("MMM" + TAG, "brustImageList.size() = " + brustImageList.size());
            Log.e("COME", "" + brustImageList.size());
            // Exactly the first ten paths are added, so the burst list must hold at least ten
            // entries. Each is sampled down to the screen size with displayProps from above.
            scrollGalleryView.setThumbnailSize(100).setZoom(true).setFragmentManager(getSupportFragmentManager())
                    .addImage(decodeScaledBitmap(brustImageList.get(0)))
                    .addImage(decodeScaledBitmap(brustImageList.get(1)))
                    .addImage(decodeScaledBitmap(brustImageList.get(2)))
                    .addImage(decodeScaledBitmap(brustImageList.get(3)))
                    .addImage(decodeScaledBitmap(brustImageList.get(4)))
                    .addImage(decodeScaledBitmap(brustImageList.get(5)))
                    .addImage(decodeScaledBitmap(brustImageList.get(6)))
                    .addImage(decodeScaledBitmap(brustImageList.get(7)))
                    .addImage(decodeScaledBitmap(brustImageList.get(8)))
                    .addImage(decodeScaledBitmap(brustImageList.get(9)));

            mEditButton.setEnabled(true);
            // Switches the burst button label by page. Files already edited here are named
            // "timer_<millis>.jpg" inside the Timer Camera folder under Pictures, so they match
            // the prefix and are offered for sharing only.
            scrollGalleryView.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (brustImageList.get(position).startsWith(Environment.getExternalStorageDirectory() + File.separator
                            + Environment.DIRECTORY_PICTURES + "/Timer Camera/timer")) {
                        brustEditButton.setText("Share Photo");
                    } else {
                        brustEditButton.setText("Edit & Share Photo");
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            gallaryLayout.setVisibility(View.GONE);
            mImage.setVisibility(View.VISIBLE);
            mEditButton.setVisibility(View.VISIBLE);

            loadAsync(Uri.parse(methodString));
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        imageWidth = (int) (metrics.widthPixels / 1.5);
        imageHeight = (int) (metrics.heightPixels / 1.5);
        // In burst mode, setImagePosition from the gallery is the index of the shown image in both
        // the gallery and brustImageList.
        brustEditButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.e("brustEditButton", "brustEditButton");
                if (brustEditButton.getText().equals("Share Photo")) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/jpeg");
                    Uri screenshotUri = Uri.fromFile(new File(brustImageList.get(scrollGalleryView.setImagePosition)));
                    share.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                    startActivity(Intent.createChooser(share, "Share Image Tutorial"));
                } else {
                    // Users whose IsUpgrade is 123789, the default when unset, may edit only while
                    // freeuserlimit still holds its default 4862. After a successful edit
                    // onActivityResult writes 7913, so later attempts open the limit dialog. Any
                    // other IsUpgrade value always allows editing.
                    if (timerPreference.getInt("IsUpgrade", 123789) == 123789) {
                        if (timerPreference.getInt("freeuserlimit", 4862) == 4862) {
                            startFeather(Uri.parse(brustImageList.get(scrollGalleryView.setImagePosition)));
                        } else {
                            showLimitDialog();
                        }
                    } else {
                        startFeather(Uri.parse(brustImageList.get(scrollGalleryView.setImagePosition)));
                    }
                }
            }
        });

        mEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label acts as the mode: onActivityResult sets "Share Photo" after an edit,
                // and a cancelled edit restores "Edit & Share Photo".
                if (mEditButton.getText().equals("Share Photo")) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/jpeg");
                    // Shares the last editor output, not the URI currently loaded.
                    Uri screenshotUri = Uri.fromFile(new File(aviaryOutputPath));
                    share.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                    startActivity(Intent.createChooser(share, "Share Image Tutorial"));
                } else {
                    if (timerPreference.getInt("IsUpgrade", 123789) == 123789) {
                        if (timerPreference.getInt("freeuserlimit", 4862) == 4862) {
                            // mImageUri is null while a load is in progress, so a tap during
                            // loading does nothing.
                            if (mImageUri != null) {
                                startFeather(mImageUri);
                            }
                        } else {
                            showLimitDialog();
                        }
                    } else {
                        if (mImageUri != null) {
                            startFeather(mImageUri);
                        }
                    }
                }
            }
        });
        mImageContainer.setLongClickable(false);
        // create a folder on the sdcard to be used for saving images
        mGalleryFolder = createFolders();

        registerForContextMenu(mImageContainer);

        //
        // Initialize the SDK ---
        //
        Intent cdsIntent = AviaryIntent.createCdsInitIntent(getBaseContext());
        // Starts the Aviary SDK's content service before any editor launch.
        startService(cdsIntent);

        printConfiguration();

        try {
            // A configuration error only shows a dialog; the activity keeps running.
            AviaryIntentConfigurationValidator.validateConfiguration(this);
        } catch (Throwable e) {

            if (!isFinishing())
                new AlertDialog.Builder(this).setTitle("Error").setMessage(e.getMessage()).show();

        }

    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Decodes a file at a power-of-two reduced size that fits displayProps. Any exception is
     * swallowed and gives null.
     */
    private Bitmap decodeScaledBitmap(String path) {
        Bitmap bitmap = null;
        try {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass reads only the dimensions into options, without allocating pixels.
            BitmapFactory.decodeFile(path, options);
            int imgWidth = options.outWidth;
            int imgHeight = options.outHeight;
            int maxWidth = displayProps.x;
            int maxHeight = displayProps.y;
            // Both dimensions must fit, so the larger overshoot decides the sample factor.
            options.inSampleSize = calculateInSampleSize(imgWidth, imgHeight, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Doubles the factor until both scaled dimensions fit. Example: a 4000x3000 image on a
     * 1080x1920 screen gives 4000>1080 at 1, 2000>1080 at 2, then 1000 and 750 fit at 4.
     */
    public int calculateInSampleSize(int imgWidth, int imgHeight, int maxWidth, int maxHeight) {

        int sampleBy = 1;
        while (imgWidth / sampleBy > maxWidth || imgHeight / sampleBy > maxHeight) {
            sampleBy *= 2;
        }

        return sampleBy;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                startActivity(new Intent(ShowImageActivity.this, TimerCameraSettingActivity.class));
                break;
            case android.R.id.home:
                // The in-app helper is released before leaving; onResume creates it again the next
                // time any instance resumes.
                InAppClass.destroy();
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        InAppClass.destroy();
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Permission Detection for Android 6.0 (Marshmallow) [Start]
        if(!askedForPermissionAlready) {
            askedForPermissionAlready = true;
            Log.d("MMM" + this, "onResume()  permissionAccess();  fired!");
            permissionAccess();
        }
        // Permission Detection for Android 6.0 (Marshmallow) [End]

        initializeInapp();

        // The intent is replaced after handling so that a later resume, whose new empty intent has
        // no action, does not load the same image again.
        if (getIntent() != null) {
            handleIntent(getIntent());
            setIntent(new Intent());
        }
        // Only users who have not upgraded get the ad. The 200 ms delay posts the attach after the
        // current resume work has finished.
        if (timerPreference.getInt("IsUpgrade", 123789) == 123789) {
            Handler adHandler = new Handler();
            adHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AdMobAdView.adView != null) {
                        // The ad view is a single shared instance and a view can have only one
                        // parent, so it is removed from its previous layout before being added
                        // here.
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
        // Clearing the flag makes the next onResume check permissions again, for example after
        // returning from the system settings.
        askedForPermissionAlready = false;
        Log.d("MMM" + this, "onPause();  fired!");
    }

    /**
     * Opens {@link CameraExampleActivity} when the Camera or Storage permission is missing.
     */
    private void permissionAccess()
    {
        // Runtime permissions exist only from API 23. If either permission is missing, the camera
        // permission screen opens and this activity closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // ----- Requirements for both Permission of Camera & Storage [Start] ---- //
            requiredAnyPermission = false;
            permissionCounter = 0;
            permissionCounterWithoutRational = 0;
            permissionCounterShouldRational = 0;
            String[] myPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // ----- Requirements for both Permission of Camera & Storage [End] ---- //

            // Checking Permissions depending upon
            // user is aware (shouldShowRequestPermissionRationale) or not.
            getMessageForRational(myPermissions);

            Log.d("MMM" + this, "onResume() requiredAnyPermission = " + requiredAnyPermission);
            // A permission for Camera or Storage is missing
            if(requiredAnyPermission && !this.isFinishing()) {

                Intent intent = new Intent(ShowImageActivity.this, CameraExampleActivity.class);
                startActivity(intent);

                // The dialog is dismissed before finishing so its window does not outlive the
                // activity.
                if(alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();

                ShowImageActivity.this.finish();
            }
        } // End if check sdk Version

    }

    /**
     * Checking Permissions and Getting Message for Permission request depending upon user is aware (shouldShowRequestPermissionRationale) or not.
     */
    private String getMessageForRational(String[] myPermissions)
    {
        // Builds a message listing the missing permissions for which the system suggests showing a
        // rationale, and updates the counters and requiredAnyPermission as a side effect.
        // requiredAnyPermission is only ever set to true here; permissionAccess resets it first.
        String rationaleMessage = "";

        Log.d("MMM" + this, "getMessageForRational() fired!");
        permissionCounter = 0;
        permissionCounterWithoutRational = 0;
        permissionCounterShouldRational = 0;
        for (String permission : myPermissions) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionCounter++;
                    requiredAnyPermission = true;
                    if (shouldShowRequestPermissionRationale(permission)) {
                        permissionCounterShouldRational++;
                        // The checks compare references, which match because the array holds the
                        // same Manifest constants.
                        if(permission == Manifest.permission.CAMERA)
                        {
                            rationaleMessage = rationaleMessage + getString(R.string.permission_CAMERA) + " & ";
                        } else if(permission == Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        {
                            rationaleMessage = rationaleMessage + getString(R.string.permission_WRITE_EXTERNAL_STORAGE) + " & ";
                        }
                    } else {
                        permissionCounterWithoutRational++;
                    }
                }
            }
        }

        Log.d("MMM" + this, "getMessageForRational() requiredAnyPermission = " + requiredAnyPermission);

        if(requiredAnyPermission) {

            // Removes the trailing " & " and ends with a period: "<camera text> & <storage text> &
            // " becomes "<camera text> & <storage text>." When no rationale applies, the result is
            // just ".".
            if (!rationaleMessage.equals("") && rationaleMessage.length() > 3) {
                if(rationaleMessage.endsWith("& "))
                {
                    rationaleMessage = rationaleMessage.substring(0, rationaleMessage.length() - 3);
                }
            }
            rationaleMessage = rationaleMessage + ".";
        }

        return rationaleMessage;
    }

    private void handleIntent(final Intent intent) {

        // A replaced empty intent has no action and ends here.
        String action = intent.getAction();
        if (action == null)
            return;

        if (Intent.ACTION_SEND.equals(action)) {
            Bundle extras = intent.getExtras();
            if (null != extras) {
                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    // ACTION_SEND carries the image in EXTRA_STREAM; ACTION_VIEW carries it in the
                    // data URI.
                    Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                    loadAsync(uri);
                }
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            loadAsync(uri);
        }
    }

    private void loadAsync(final Uri uri) {

        // The previous bitmap is recycled before the view is cleared, so it must not be used
        // anywhere else once a new load starts.
        Drawable toRecycle = mImage.getDrawable();
        if (toRecycle != null && toRecycle instanceof BitmapDrawable
                && ((BitmapDrawable) mImage.getDrawable()).getBitmap() != null) {
            ((BitmapDrawable) mImage.getDrawable()).getBitmap().recycle();
        }

        mImage.setImageDrawable(null);
        // Clearing mImageUri blocks the edit button until setImageURI stores the new URI.
        mImageUri = null;

        // A fresh task is created each time because an AsyncTask instance can run only once.
        DownloadAsync task = new DownloadAsync();
        task.execute(uri);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the reserved editor output path across recreation, so onActivityResult can still
        // find it after the editor returns.
        outState.putString("output-file-path", mOutputFilePath);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        mOutputFilePath = null;
    }

    /**
     * Deletes the file if it exists and reports success; a null path makes File throw a
     * NullPointerException, which is caught and gives false.
     */
    private boolean deleteFileNoThrow(final String filepath) {

        boolean result = false;
        try {
            File file = new File(filepath);
            if (file.exists()) {
                result = file.delete();
            }
        } catch (NullPointerException e) {
        }
        return result;
    }

    @Override
    public void onContentChanged() {

        super.onContentChanged();
        // setContentView calls this, so these references are set before the rest of onCreate uses
        // them.
        mImage = (ImageView) findViewById(R.id.image);
        mEditButton = (Button) findViewById(R.id.button2);
        brustEditButton = (Button) findViewById(R.id.gallaryButton);
        mImageContainer = findViewById(R.id.image_container);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The purchase helper sees every result first; super is called only when the helper does
        // not consume it.
        if (InAppClass.mHelper != null) {
            if (!InAppClass.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case ACTION_REQUEST_GALLERY:
                    loadAsync(data.getData());
                    break;
                case ACTION_REQUEST_FEATHER: {

                    // When no extras come back, the edit is assumed to have changed the image; the
                    // flag only affects logging.
                    boolean changed = true;

                    if (null != data) {
                        Bundle extra = data.getExtras();
                        if (null != extra) {
                            changed = extra.getBoolean("bitmap-changed");
                        }
                    }

                    if (!changed) {
                        Log.w(LOG_TAG, "User did not modify the image, but just clicked on 'Done' button");
                    }

                    Log.v("OUTPUT FILE", mOutputFilePath);
                    aviaryOutputPath = mOutputFilePath;
                    // The media scanner indexes the new file so it shows up in the system gallery.
                    updateMedia(mOutputFilePath);

                    // Prefers the URI the editor returns, and falls back to the reserved output
                    // file.
                    getUpdateImage = null != data ? data.getData() : Uri.fromFile(new File(mOutputFilePath));
                    loadAsync(getUpdateImage);
                    if (methodString.equals("Brust")) {
                        // Writing 7913 uses up the free edit: the gating checks compare against
                        // 4862, so the next edit by a user who has not upgraded opens the limit
                        // dialog.
                        preferenceEditor.putInt("freeuserlimit", 7913);
                        brustEditButton.setText("Share Photo");

                        // The edited image replaces the original at the same index in both the
                        // bitmap list and the path list, so later page changes and shares use the
                        // new file.
                        scrollGalleryView.images.set(scrollGalleryView.setImagePosition, decodeScaledBitmap(mOutputFilePath));
                        brustImageList.set(scrollGalleryView.setImagePosition, mOutputFilePath);
                        // The adapter is set again so the pager rebuilds its pages with the new
                        // bitmap, then returns to the edited page.
                        scrollGalleryView.viewPager.setAdapter(scrollGalleryView.pagerAdapter);
                        scrollGalleryView.viewPager.setCurrentItem(scrollGalleryView.setImagePosition, true);
                        Bitmap thumbnail = scrollGalleryView.createThumbnail(decodeScaledBitmap(brustImageList.get(scrollGalleryView.setImagePosition)));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, 100);
                        lp.setMargins(10, 10, 10, 10);
                        ImageView img = scrollGalleryView.createThumbnailView(lp, thumbnail);
                        img.setTag(scrollGalleryView.setImagePosition);
                        // The old thumbnail at the same index is replaced by a 100x100 view with
                        // 10-pixel margins, tagged with its position.
                        scrollGalleryView.thumbnailsContainer.removeViewAt(scrollGalleryView.setImagePosition);
                        scrollGalleryView.thumbnailsContainer.addView(img, scrollGalleryView.setImagePosition);

                    } else {
                        preferenceEditor.putInt("freeuserlimit", 7913);
                        mEditButton.setText("Share Photo");
                    }
                    preferenceEditor.commit();
                    // The path is cleared once used, so a later cancel does not delete the saved
                    // output.
                    mOutputFilePath = null;
                    break;
                }

                default:
                    break;

            }
        else if (resultCode == RESULT_CANCELED) {

            switch (requestCode) {

                case ACTION_REQUEST_FEATHER:
                    // A cancelled edit deletes the output file reserved by startFeather.
                    if (null != mOutputFilePath) {
                        deleteFileNoThrow(mOutputFilePath);
                        mOutputFilePath = null;
                    }

                    mEditButton.setText("Edit & Share Photo");

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the view update on the UI thread through the stored activity, so it can be called from
     * any thread. It returns true right after posting, before the image is shown.
     */
    private static boolean setImageURI(final Uri uri, final Bitmap bitmap) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mImage != null) {
                    mImage.setImageBitmap(bitmap);
                    mEditButton.setEnabled(true);
                    // Setting the URI here is what lets the edit button launch the editor.
                    mImageUri = uri;
                }
            }
        });
        return true;
    }

    private void updateMedia(final String filepath) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filepath}, null, null);
    }

    /**
     * Names files "timer_<millis>.jpg" in the gallery folder, and returns null when the folder is
     * missing.
     */
    private File getNextFileName() {

        if (null != mGalleryFolder && mGalleryFolder.exists())
            return new File(mGalleryFolder, "timer_" + System.currentTimeMillis() + ".jpg");
        return null;
    }

    /**
     * Reserves an output file, releases the purchase helper, and opens the editor for a result.
     * When external storage is not mounted or no file can be named, nothing is launched.
     */
    private void startFeather(final Uri uri) {

        Log.d(LOG_TAG, "uri: " + uri);

        if (!isExternalStorageAvailable()) {
            showDialog(EXTERNAL_STORAGE_UNAVAILABLE);
        } else {
            File file = getNextFileName();
            if (null != file) {
                // The path is stored before launch so onActivityResult and onSaveInstanceState can
                // use it.
                mOutputFilePath = file.getAbsolutePath();
                InAppClass.destroy();
                // The editor writes a JPEG of about 5 megapixels to the reserved file, uses a
                // 1024-pixel preview, skips the exit confirmation and saves even without changes.
                Intent newIntent = new AviaryIntent.Builder(this).setData(uri)
                        .withOutput(Uri.parse("file://" + mOutputFilePath)).withOutputFormat(Bitmap.CompressFormat.JPEG)
                        .withOutputSize(MegaPixels.Mp5).withNoExitConfirmation(true).saveWithNoChanges(true)
                        .withPreviewSize(1024)
                        .build();

                startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);

            } else {
                if (!isFinishing())
                    new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
                            .setMessage("Failed to create a new File").show();
            }
        }
    }

    private boolean isExternalStorageAvailable() {

        String state = android.os.Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the "Timer Camera" folder under Pictures, or under the storage root before API 8. When
     * no Pictures directory is returned or the folder cannot be created, the storage root itself
     * is used.
     */
    @SuppressWarnings("deprecation")
    private File createFolders() {

        File baseDir;

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            baseDir = Environment.getExternalStorageDirectory();
        } else {
            baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }

        File aviaryFolder;
        if (baseDir == null) {
            aviaryFolder = Environment.getExternalStorageDirectory();
        } else {

            Log.d(LOG_TAG, "Pictures folder: " + baseDir.getAbsolutePath());
            aviaryFolder = new File(baseDir, FOLDER_NAME);

            if (!aviaryFolder.exists()) {
                if (!aviaryFolder.mkdirs()) {
                    aviaryFolder = Environment.getExternalStorageDirectory();
                }
            }
        }
        return aviaryFolder;
    }

    private void printConfiguration() {
        Log.v(LOG_TAG, "VERSION: 4.0.0 - 400");
    }

    /**
     * Reads the screen size with getSize from API 13, and with the older width and height getters
     * before that.
     */
    @SuppressWarnings("deprecation")
    private Point getDisplaySize() {
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        Point outSize = new Point();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(outSize);
        } else {
            outSize.set(display.getWidth(), display.getHeight());
        }
        return outSize;
    }

    /**
     * Offers the upgrade when the free edit is used up. The dialog ignores outside touches and is
     * shown only while the activity is not finishing.
     */
    private void showLimitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(Html.fromHtml("<font color=" + getString(R.string.schdeule_dialog_whoops_title_color) + ">"
                + getString(R.string.schdeule_dialog_whoops_title) + "</font>"));
        dialog.setMessage(getString(R.string.whoops_message));

        dialog.setPositiveButton(
                Html.fromHtml("<font color=" + getString(R.string.schdeule_dialog_title_color) + ">"
                        + getString(R.string.schdeule_dialog_whoops_upgradenow) + "</font>"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // "upgradeCall" is stored before the purchase flow starts, recording that
                        // the request came from this dialog.
                        preferenceEditor.putString("upgradeCall", "limitDialog");
                        preferenceEditor.commit();
                        InAppClass.onUpgradeAppButtonClicked(InAppUtil.upgradepro_id);

                    }
                });
        dialog.setNegativeButton(getString(R.string.schdeule_dialog_whoops_upgradelater),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = dialog.create();
        alert.setCanceledOnTouchOutside(false);
        if (!isFinishing())
            alert.show();
    }

    /**
     * Sets up the purchase helper for the single upgrade product. If the first attempt throws, any
     * existing helper is released and setup runs once more without a catch.
     */
    private void initializeInapp() {
        ArrayList<String> myList = new ArrayList<String>();
        myList.add(InAppUtil.upgradepro_id);

        try {
            InAppClass.init(this, myList, InAppUtil.base64EncodedPublicKey);
            InAppClass.callActivity(ShowImageActivity.this);

        } catch (Exception e) {
            if (InAppClass.mHelper != null)
                InAppClass.destroy();
            InAppClass.init(this, myList, InAppUtil.base64EncodedPublicKey);
            InAppClass.callActivity(ShowImageActivity.this);

        }
    }

    /**
     * Each product in the response writes IsUpgrade from its purchase status and commits it, so
     * with several products the last one decides; 987123 marks a purchase and 123789 its absence.
     */
    @Override
    public void initResponse() {

        try {
            JSONArray myListsAll = InAppClass.productResponseArray;
            if (null != myListsAll && myListsAll.length() > 0) {
                for (int i = 0; i < myListsAll.length(); i++) {
                    JSONObject jsonobject = (JSONObject) myListsAll.get(i);
                    if (jsonobject.optString(InAppDetailKey.product_purchase_status).equals("true")) {
                        preferenceEditor.putInt("IsUpgrade", 987123);
                    } else {
                        preferenceEditor.putInt("IsUpgrade", 123789);
                    }
                    preferenceEditor.commit();
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void finishResponse(Purchase purchase, String sku, String finishMessage) {
        LogUtil.printLog("FinishMessage", finishMessage);
        // Only the exact message "Success" counts as a purchase; anything else resets the flag to
        // the value that means no upgrade.
        if (finishMessage.equals("Success")) {
            {
                preferenceEditor.putInt("IsUpgrade", 987123);
                AdMobAdView.hideADS();
            }
        } else {

            preferenceEditor.putInt("IsUpgrade", 123789);
        }
        preferenceEditor.commit();
    }

    /**
     * Decodes a URI to a bitmap in the background behind a progress dialog. The result goes to
     * setImageURI, or a toast reports the failure.
     */
    class DownloadAsync extends AsyncTask<Uri, Void, Bitmap> implements DialogInterface.OnCancelListener {

        ProgressDialog mProgress;
        private Uri mUri;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            mProgress = new ProgressDialog(ShowImageActivity.this);
            mProgress.setIndeterminate(true);
            // The dialog cannot be cancelled by the user, so onCancel runs only when cancel is
            // called on the dialog in code.
            mProgress.setCancelable(false);
            mProgress.setMessage("Loading image...");
            mProgress.setOnCancelListener(this);
            if (!isFinishing())
                mProgress.show();
        }

        @Override
        protected Bitmap doInBackground(final Uri... params) {

            // Only the first URI passed to execute is used.
            mUri = params[0];
            // wait until the image container has been laid out
            while (mImageContainer.getWidth() < 1) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The width is only logged; the decode size comes from imageWidth and imageHeight.
            int w = mImageContainer.getWidth();
            Log.d(LOG_TAG, "width: " + w);

            ImageInfo info = new ImageInfo();
            // DecodeUtils reads the URI through this activity's context and limits the bitmap to
            // the two-thirds screen size.
            return DecodeUtils.decode(ShowImageActivity.this, mUri, imageWidth, imageHeight, info);
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            super.onPostExecute(result);

            // The dialog is dismissed only while the activity is alive and the dialog still has a
            // window.
            if (!isFinishing())
                if (mProgress.getWindow() != null)
                    mProgress.dismiss();
            if (result != null) {
                setImageURI(mUri, result);
            } else
                Toast.makeText(ShowImageActivity.this, "Failed to load image " + mUri, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            Log.i(LOG_TAG, "onProgressCancel");
            // Cancels the background decode, with interrupt allowed, when the dialog is cancelled.
            cancel(true);
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
            Log.i(LOG_TAG, "onCancelled");
        }
    }

}

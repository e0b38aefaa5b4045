/*
 * Robolectric tests for the app's entry paths: the launcher that opens a picture picker and hands
 * the result to the picture screen, the permission screen that other screens fall back to, and the
 * AdMob banner shared between screens. Permission state is set on the shadow application before
 * each screen is built, because the screens react during setup. The banner is the static
 * AdMobAdView.adView, created when the launcher starts for a free user and attached in turn to
 * each screen's mainLayout.
 */
package com.lorlalin.timercamera.myapplication;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorlalin.timercamera.Admob.AdMobAdView;
import com.lorlalin.timercamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void launcherShowsThePickedPicture() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The launcher starts a chooser at once; its wrapped intent asks for any image with
        // GET_CONTENT.
        Intent picker = shadowOf(main).getNextStartedActivity();
        Intent pick = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        File picture = picture("picked.png", 36, 24);
        byte[] bytes = Files.readAllBytes(picture.toPath());
        // A content URI has no file behind it, so the shadow resolver is given the picture bytes
        // for it; the lambda returns a fresh stream each time it is opened.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
        // A successful pick forwards the URI as data with Method "Galllary" and finishes the
        // launcher; the picture screen built from that intent then loads it through the resolver.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals("Galllary", show.getStringExtra("Method"));
        assertEquals(picked, show.getData());
        assertTrue(main.isFinishing());

        final ShowImageActivity screen = Robolectric.buildActivity(ShowImageActivity.class, show).setup().get();
        idleUntil(() -> ((ImageView) screen.findViewById(R.id.image)).getDrawable() != null);
        assertTrue(screen.findViewById(R.id.button2).isEnabled());
    }

    @Test
    public void cancelledPickFinishes() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // A cancelled pick starts nothing and just finishes.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }

    @Test
    public void screensWithoutPermissionsOpenThePermissionScreen() {
        // Only CAMERA is denied, yet each of the three screens starts CameraExampleActivity and
        // finishes during setup.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Activity[] screens = {
                Robolectric.buildActivity(ShowImageActivity.class,
                        new Intent(app, ShowImageActivity.class).putExtra("Method", "/none.png")).setup().get(),
                Robolectric.setupActivity(TimerCameraSettingActivity.class),
                Robolectric.buildActivity(SubSettingActivity.class,
                        new Intent(app, SubSettingActivity.class).putExtra("Act", "Camera Grid Option")).setup().get()};
        for (Activity screen : screens) {
            assertEquals(CameraExampleActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void permissionScreenAsksForBothThenStartsOrExplains() {
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With both permissions denied the permission screen asks for both in one request; after
        // granting them, the cleared queue leaves only MainActivity, started in response to the
        // result.
        shadowOf(app).denyPermissions(both);
        CameraExampleActivity granted = Robolectric.setupActivity(CameraExampleActivity.class);
        assertEquals(2, shadowOf(granted).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(app).grantPermissions(both);
        shadowOf(granted).clearNextStartedActivities();
        granted.onRequestPermissionsResult(1, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(granted.isFinishing());

        shadowOf(app).denyPermissions(both);
        CameraExampleActivity refused = Robolectric.setupActivity(CameraExampleActivity.class);
        shadowOf(refused).clearNextStartedActivities();
        // One denial is enough: nothing starts, the CAMERA explanation toast shows and the screen
        // finishes.
        refused.onRequestPermissionsResult(1, both, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertEquals(app.getString(R.string.permission_CAMERA), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    static LinearLayout adHolder(Activity screen) {
        // Advances the main looper clock 250 ms before reading the layout, so work the screen
        // posted with a delay has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return screen.findViewById(R.id.mainLayout);
    }

    static void assertBannerShows(Activity screen) {
        // One view has one parent, so each newly built screen must take the shared banner into its
        // own layout and show it.
        assertEquals(adHolder(screen), AdMobAdView.adView.getParent());
        assertEquals(View.VISIBLE, AdMobAdView.adView.getVisibility());
    }

    @Test
    public void freeUserSeesTheBannerOnEveryScreenUntilHidden() {
        Robolectric.setupActivity(MainActivity.class);
        assertNotNull(AdMobAdView.adView);
        assertBannerShows(Robolectric.buildActivity(ShowImageActivity.class,
                new Intent(app, ShowImageActivity.class).putExtra("Method", "/none.png")).setup().get());
        assertBannerShows(Robolectric.setupActivity(TimerCameraSettingActivity.class));
        assertBannerShows(Robolectric.buildActivity(SubSettingActivity.class,
                new Intent(app, SubSettingActivity.class).putExtra("Act", "Sound Pack")).setup().get());
        // hideADS sets the shared banner to GONE.
        AdMobAdView.hideADS();
        assertEquals(View.GONE, AdMobAdView.adView.getVisibility());
    }

    @Test
    public void proUserGetsNoBanner() {
        // With IsUpgrade stored the launcher creates no banner, and a settings screen opened later
        // leaves even a hand-made banner unattached.
        prefs.edit().putInt("IsUpgrade", 987123).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(AdMobAdView.adView);
        AdMobAdView.createAdView(app);
        adHolder(Robolectric.setupActivity(TimerCameraSettingActivity.class));
        assertNull(AdMobAdView.adView.getParent());
    }
}

package com.lorlalin.timercamera.myapplication;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.lorlalin.timercamera.Admob.AdMobAdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What every test starts from: the device's part (permissions granted, storage mounted) and small helpers. */
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same "timer" file the app uses; mode 0 is private mode.
        prefs = app.getSharedPreferences("timer", 0);
        // Granted up front, so screens that check permissions go on without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage lives in a temporary folder that is removed after each test.
        File storage = folder.newFolder("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // a device decodes no picture from a file that is not one
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Static state survives from test to test in one JVM, so it is reset before each one.
        AdMobAdView.adView = null;
        InAppClass.productResponseArray = null;
    }

    /** A PNG picture of the given size. */
    File picture(String name, int width, int height) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Written with ImageIO, so the file holds real PNG data that a decoder accepts.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Runs the main looper until the condition holds, as background work ends. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, 10 ms apart, about 5 seconds, before failing the test.
        for (int i = 0; i < 500; i++) {
            // Runs posted work, such as listener calls from IabHelper's worker threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        assertTrue("condition never held", condition.call());
    }
}

/*
 * Robolectric tests for the picture screen, which takes its source from the Method extra: a file
 * path, the "Galllary" value with a URI in the data, or "Brust" with a list of picture paths. The
 * tests feed pictures made by the shared picture helper and wait until the ImageView or gallery
 * holds a bitmap. They then drive button2 or gallaryButton through two states: first it starts the
 * Aviary editor for a result, and after an edit it sends a share chooser. The edit helper plays
 * the editor by writing a file at the requested output and delivering the result. Free users get
 * one edit, tracked in freeuserlimit; IsUpgrade lifts the limit.
 */
package com.lorlalin.timercamera.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.aviary.android.feather.sdk.AviaryIntent;
import com.lorlalin.timercamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowImageActivityTest extends AppTest {

    ShowImageActivity show(Intent intent) {
        // Builds, starts and resumes the activity without waiting; callers that read the bitmap
        // wait with idleUntil first.
        return Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
    }

    ShowImageActivity showPicture(File picture) throws Exception {
        // Returns only once the ImageView holds a bitmap, so later assertions can read its width.
        final ShowImageActivity activity = show(new Intent(app, ShowImageActivity.class).putExtra("Method", picture.getPath()));
        idleUntil(() -> shownBitmap(activity) != null);
        return activity;
    }

    static Bitmap shownBitmap(Activity activity) {
        // Yields null while the ImageView has no drawable; the cast expects any drawable set there
        // to be a BitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    static String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    /** Plays the editor: writes an edited picture at the output and hands it back. */
    File edit(Activity activity, int resultCode) throws Exception {
        // Checks that the editor was asked for an output named timer_ followed by digits and .jpg
        // inside Pictures/Timer Camera, then puts a 90x60 picture there, so a finished edit can be
        // told apart from the 64-wide original by width.
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AviaryIntent.ACTION_EDIT, editor.getAction());
        File output = new File(((Uri) editor.getParcelableExtra(AviaryIntent.EXTRA_OUTPUT)).getPath());
        assertTrue(output.getName(), output.getName().matches("timer_\\d+\\.jpg"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Timer Camera"),
                output.getParentFile());
        // The file is moved into place for cancelled results too, which lets the cancel test check
        // that the activity deletes it.
        picture("edited.png", 90, 60).renameTo(output);
        // The result data carries the output URI, as an editor's result would.
        shadowOf(activity).receiveResult(editor, resultCode, new Intent().setData(Uri.fromFile(output)));
        return output;
    }

    @Test
    public void showsPictureFromPathGalleryUriAndCameraHandOver() throws Exception {
        // Path source: a width of 64 shows the picture itself was decoded, and an enabled button2
        // shows the screen is ready to edit.
        ShowImageActivity activity = showPicture(picture("photo.png", 64, 48));
        assertEquals(64, shownBitmap(activity).getWidth());
        assertTrue(activity.findViewById(R.id.button2).isEnabled());

        File picked = picture("picked.png", 30, 20);
        // The "Galllary" source reads the picture from the intent data URI instead of a path.
        final ShowImageActivity gallery = show(new Intent(app, ShowImageActivity.class)
                .putExtra("Method", "Galllary").setData(Uri.fromFile(picked)));
        idleUntil(() -> shownBitmap(gallery) != null);
        assertEquals(30, shownBitmap(gallery).getWidth());

        // The static setPictureSave and showImage pair swaps the picture on the gallery screen,
        // the last one created, with no new intent and no idling before the width check.
        ShowImageActivity.setPictureSave(picture("camera.png", 50, 40));
        ShowImageActivity.showImage();
        assertEquals(50, shownBitmap(gallery).getWidth());
    }

    @Test
    public void fileThatIsNoImageShowsFailedToast() throws Exception {
        // A .png name holding plain text makes decoding fail; the screen reports this with a toast
        // starting with Failed to load image.
        File text = folder.newFile("notes.png");
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes());
        show(new Intent(app, ShowImageActivity.class).putExtra("Method", text.getPath()));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to load image"));
    }

    @Test
    public void freeUserEditShowsEditedPictureAndUsesTheFreeEdit() throws Exception {
        File photo = picture("photo.png", 64, 48);
        final ShowImageActivity activity = showPicture(photo);
        activity.findViewById(R.id.button2).performClick();
        // Peeking leaves the intent queued for edit() to take next; the editor gets the original
        // file as its data.
        Intent editor = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(photo.getPath(), editor.getData().getPath());

        File output = edit(activity, Activity.RESULT_OK);
        // After the 90-wide edit appears, button2 reads Share Photo and freeuserlimit holds 7913;
        // the 4862 fallback proves the key was written, using up the free edit.
        idleUntil(() -> shownBitmap(activity) != null && shownBitmap(activity).getWidth() == 90);
        assertEquals("Share Photo", text(activity, R.id.button2));
        assertEquals(7913, prefs.getInt("freeuserlimit", 4862));
        assertTrue(output.exists());
    }

    @Test
    public void cancelledEditDeletesTheOutput() throws Exception {
        ShowImageActivity activity = showPicture(picture("photo.png", 64, 48));
        activity.findViewById(R.id.button2).performClick();
        // A cancelled edit deletes the output, keeps the Edit label and leaves freeuserlimit
        // unwritten, so the free edit is not used up.
        File output = edit(activity, Activity.RESULT_CANCELED);
        assertFalse(output.exists());
        assertEquals("Edit & Share Photo", text(activity, R.id.button2));
        assertEquals(4862, prefs.getInt("freeuserlimit", 4862));
    }

    @Test
    public void freeUserAfterTheFreeEditGetsLimitDialogAndProUserEdits() throws Exception {
        // With freeuserlimit already at 7913 the tap starts no editor and shows the whoops dialog
        // instead.
        prefs.edit().putInt("freeuserlimit", 7913).commit();
        ShowImageActivity free = showPicture(picture("photo.png", 64, 48));
        free.findViewById(R.id.button2).performClick();
        assertNull(shadowOf(free).getNextStartedActivityForResult());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.whoops_message), shadowOf(dialog).getMessage().toString());

        // IsUpgrade alone lets the edit start, although freeuserlimit still holds 7913.
        prefs.edit().putInt("IsUpgrade", 987123).commit();
        ShowImageActivity pro = showPicture(picture("photo2.png", 64, 48));
        pro.findViewById(R.id.button2).performClick();
        assertNotNull(shadowOf(pro).getNextStartedActivityForResult());
    }

    @Test
    public void sharePhotoSendsTheEditedPicture() throws Exception {
        ShowImageActivity activity = showPicture(picture("photo.png", 64, 48));
        activity.findViewById(R.id.button2).performClick();
        File output = edit(activity, Activity.RESULT_OK);

        // The second tap on the same button now shares: a chooser wrapping an image/jpeg
        // ACTION_SEND whose stream is the edited output, not the original.
        activity.findViewById(R.id.button2).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(output), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void editorResultAfterRecreationWithoutIntentShowsAndSharesTheEditedPicture() throws Exception {
        // Starts an edit, then recreates the activity before the result arrives, so the result
        // reaches a new instance.
        ActivityController<ShowImageActivity> controller = Robolectric.buildActivity(ShowImageActivity.class,
                new Intent(app, ShowImageActivity.class).putExtra("Method", picture("photo.png", 64, 48).getPath())).setup();
        controller.get().findViewById(R.id.button2).performClick();
        Intent editor = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        final ShowImageActivity activity = controller.recreate().get();
        File output = new File(((Uri) editor.getParcelableExtra(AviaryIntent.EXTRA_OUTPUT)).getPath());
        picture("edited.png", 90, 60).renameTo(output);
        // The result comes with null data, so the recreated screen must find the edited file from
        // what it kept across recreation and not from the result intent.
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        idleUntil(() -> shownBitmap(activity) != null && shownBitmap(activity).getWidth() == 90);

        activity.findViewById(R.id.button2).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(output), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void burstShowsTenPicturesAndEditsTheSelectedOne() throws Exception {
        ArrayList<String> burst = new ArrayList<String>();
        // Ten burst pictures with widths 40 to 49, passed as paths under BrustPictures.
        for (int i = 0; i < 10; i++) burst.add(picture("burst" + i + ".png", 40 + i, 30).getPath());
        Intent intent = new Intent(app, ShowImageActivity.class).putExtra("Method", "Brust")
                .putStringArrayListExtra("BrustPictures", burst);
        ShowImageActivity activity = show(intent);
        idleUntil(() -> true);
        // The gallery's fields are read directly: one pager page and one thumbnail per picture.
        com.veinhorn.scrollgalleryview.ScrollGalleryView gallery = activity.findViewById(R.id.scroll_gallery_view);
        assertEquals(10, gallery.pagerAdapter.getCount());
        assertEquals(10, gallery.thumbnailsContainer.getChildCount());

        View showcase = activity.findViewById(R.id.showcaseLayout);
        assertEquals(View.VISIBLE, showcase.getVisibility());
        // A single touch-down on the showcase overlay hides it.
        showcase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, showcase.getVisibility());

        // Clicking thumbnail 3 moves the pager there, and paging to 5 updates setImagePosition,
        // which decides which picture the button edits.
        gallery.thumbnailsContainer.getChildAt(3).performClick();
        assertEquals(3, gallery.viewPager.getCurrentItem());
        gallery.viewPager.setCurrentItem(5);
        assertEquals(5, gallery.setImagePosition);

        // The editor gets burst picture 5, the selected one; after the edit the 90-wide result
        // replaces image 5 and its thumbnail becomes a new view, while the count stays 10.
        activity.findViewById(R.id.gallaryButton).performClick();
        assertEquals(burst.get(5), shadowOf(activity).peekNextStartedActivityForResult().intent.getData().getPath());
        View oldThumbnail = gallery.thumbnailsContainer.getChildAt(5);
        File output = edit(activity, Activity.RESULT_OK);
        assertEquals(90, gallery.images.get(5).getWidth());
        assertNotSame(oldThumbnail, gallery.thumbnailsContainer.getChildAt(5));
        assertEquals(10, gallery.thumbnailsContainer.getChildCount());
        assertEquals("Share Photo", text(activity, R.id.gallaryButton));

        // The label follows the current page: an unedited page shows Edit & Share Photo, and both
        // paging and a thumbnail click bring back Share Photo on page 5.
        gallery.viewPager.setCurrentItem(0);
        assertEquals("Edit & Share Photo", text(activity, R.id.gallaryButton));
        gallery.thumbnailsContainer.getChildAt(5).performClick();
        assertEquals("Share Photo", text(activity, R.id.gallaryButton));
        assertTrue(output.exists());

        // a second edit, then back to the first edited picture: Share sends the one on screen
        prefs.edit().putInt("IsUpgrade", 987123).commit();
        // IsUpgrade is stored first because the earlier edit used up the free one.
        gallery.viewPager.setCurrentItem(0);
        activity.findViewById(R.id.gallaryButton).performClick();
        edit(activity, Activity.RESULT_OK);
        gallery.viewPager.setCurrentItem(5);
        activity.findViewById(R.id.gallaryButton).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(output), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The same burst intent shown again skips the showcase, so its dismissal outlives the
        // first activity instance.
        ShowImageActivity again = show(intent);
        assertEquals(View.GONE, again.findViewById(R.id.showcaseLayout).getVisibility());
    }

    @Test
    public void menuOpensSettingsAndHomeOrBackFinish() throws Exception {
        ShowImageActivity activity = showPicture(picture("photo.png", 64, 48));
        // The settings item starts the settings screen and home finishes; back is checked on a
        // separate screen because the first is already finishing.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(TimerCameraSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        ShowImageActivity other = showPicture(picture("photo2.png", 64, 48));
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}

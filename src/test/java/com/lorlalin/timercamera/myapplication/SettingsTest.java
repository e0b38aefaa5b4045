/*
 * Robolectric tests for the settings list screen and its sub-setting screen, driven through the
 * ListView rows and not by calling the activities' own methods. Each test builds the activity,
 * takes settingListView, clicks rows by position, and then checks the shared preferences written,
 * the intent the activity started, or the dialog it raised. Row positions depend on whether
 * IsUpgrade is stored before the activity is created, so a test that needs the upgraded layout
 * writes that preference before building the screen. The sub-setting screen is chosen by the Act
 * extra, the same string the main list puts on the intents it starts.
 */
package com.lorlalin.timercamera.myapplication;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorlalin.timercamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    ListView settings() throws Exception {
        // Creates and resumes a fresh settings activity and lets idleUntil run once before reading
        // the list, because row and tap reach rows through getChildAt, which only covers child
        // views already attached.
        TimerCameraSettingActivity activity = Robolectric.setupActivity(TimerCameraSettingActivity.class);
        idleUntil(() -> true);
        return activity.findViewById(R.id.settingListView);
    }

    /**
     * Returns the label of the row at a child index; this equals the adapter position only while
     * the list is scrolled to the top.
     */
    static TextView row(ListView list, int position) {
        return list.getChildAt(position).findViewById(R.id.listItem);
    }

    static void tap(ListView list, int position) {
        // Passes the position as both position and id, so the activity's item-click listener gets
        // the same index whichever one it uses to pick an action.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    static Intent started(ListView list) {
        // Pops the next intent the hosting activity started, or null; each call consumes one
        // intent, so the tests call it once per tap.
        return shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
    }

    @Test
    public void freeAndProUsersSeeTheirListsAndTimerSoundSwitches() throws Exception {
        // With no IsUpgrade stored the list has seven rows and the first is the upgrade row, which
        // puts the sound switch at position 1.
        ListView free = settings();
        assertEquals(7, free.getAdapter().getCount());
        assertEquals("Upgrade to Pro", row(free, 0).getText().toString());
        Switch sound = free.getChildAt(1).findViewById(R.id.setSwitch);
        assertEquals(View.VISIBLE, sound.getVisibility());
        assertTrue(sound.isChecked());
        // Tapping the row, not the switch, toggles it: the first tap turns it off and writes 0 to
        // SoundOn, and the second writes 1 back.
        tap(free, 1);
        assertFalse(sound.isChecked());
        // The fallback passed to getInt is the opposite of the expected value, so the assertion
        // fails if the key was never written.
        assertEquals(0, prefs.getInt("SoundOn", 1));
        tap(free, 1);
        assertEquals(1, prefs.getInt("SoundOn", 0));

        // After 987123 is stored under IsUpgrade, a newly built screen drops the upgrade row: six
        // rows, Timer Sound first, and every later row moves up by one.
        prefs.edit().putInt("IsUpgrade", 987123).commit();
        ListView pro = settings();
        assertEquals(6, pro.getAdapter().getCount());
        assertEquals("Timer Sound", row(pro, 0).getText().toString());
        assertEquals(View.VISIBLE, pro.getChildAt(0).findViewById(R.id.setSwitch).getVisibility());
    }

    @Test
    public void gridAboutAndProSoundPackOpenTheirScreens() throws Exception {
        // In the upgraded list the taps below show the mapping 1 Sound Pack, 2 Camera Grid Option,
        // 3 more apps, 4 About and 5 rate; both sub-screens get the row title as the Act extra.
        prefs.edit().putInt("IsUpgrade", 987123).commit();
        ListView list = settings();
        tap(list, 2);
        assertEquals("Camera Grid Option", started(list).getStringExtra("Act"));
        tap(list, 1);
        assertEquals("Sound Pack", started(list).getStringExtra("Act"));
        tap(list, 4);
        Intent about = started(list);
        assertEquals(AboutAppActivity.class.getName(), about.getComponent().getClassName());

        // Builds the About screen from the very intent the list started, so it runs with whatever
        // the settings screen attached.
        AboutAppActivity screen = Robolectric.buildActivity(AboutAppActivity.class, about).setup().get();
        assertEquals("Timer Camera", ((TextView) screen.findViewById(R.id.aboutName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.aboutVersion)).getText().toString());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void freeUserSoundPackShowsLimitDialog() throws Exception {
        // Without IsUpgrade, position 2 is Sound Pack; a free user gets the whoops dialog and no
        // activity is started.
        ListView list = settings();
        tap(list, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.setting_whoops_message), shadowOf(dialog).getMessage().toString());
        assertEquals(null, started(list));
        // The negative button must dismiss the dialog; idleUntil waits until it is no longer
        // showing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void rateAndMoreAppsFallBackToTheWebWhenNoStoreApp() throws Exception {
        prefs.edit().putInt("IsUpgrade", 987123).commit();
        ListView list = settings();
        // With checkActivities on, the shadow application throws for any started intent that
        // nothing resolves, so each web address is registered with a fake browser while the
        // store-app intents are left unresolved.
        shadowOf(app).checkActivities(true);
        for (String web : new String[]{"http://play.google.com/store/apps/details?id=com.lorlalin.timercamera",
                "https://play.google.com/store/search?q=pub:Sample+Studio"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new android.content.pm.ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        }
        // Rate at position 5 fails on the market-scheme intent and falls back to the registered
        // web details page; more apps at position 3 falls back the same way to the store search
        // page.
        tap(list, 5);
        assertEquals("http://play.google.com/store/apps/details?id=com.lorlalin.timercamera", started(list).getDataString());
        tap(list, 3);
        assertEquals("https://play.google.com/store/search?q=pub:Sample+Studio", started(list).getDataString());

        // With the check off every start succeeds, so the first, market-scheme intent is the one
        // recorded.
        shadowOf(app).checkActivities(false);
        tap(list, 5);
        assertEquals("market://details?id=com.lorlalin.timercamera", started(list).getDataString());
    }

    @Test
    public void upAndBackFinishSettings() throws Exception {
        TimerCameraSettingActivity activity = Robolectric.setupActivity(TimerCameraSettingActivity.class);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        // A second activity is built because the first is already finishing, which would make a
        // back-press check prove nothing.
        TimerCameraSettingActivity other = Robolectric.setupActivity(TimerCameraSettingActivity.class);
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    ListView subSettings(String act) throws Exception {
        // Opens the sub-setting screen directly with the Act extra the main list would send; that
        // extra selects which option list it shows.
        SubSettingActivity activity = Robolectric.buildActivity(SubSettingActivity.class,
                new Intent(app, SubSettingActivity.class).putExtra("Act", act)).setup().get();
        idleUntil(() -> true);
        return activity.findViewById(R.id.settingListView);
    }

    @Test
    public void gridChoiceIsCheckedAndSaved() throws Exception {
        ListView grid = subSettings("Camera Grid Option");
        // No GridLine is stored, yet position 1 is checked, so the screen treats a missing key as
        // 1; tapping 0 checks that row and writes 0.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(1, grid.getCheckedItemPosition());
        tap(grid, 0);
        assertEquals(0, grid.getCheckedItemPosition());
        assertEquals(0, prefs.getInt("GridLine", 1));
    }

    @Test
    public void soundChoiceIsCheckedSavedAndPlayed() throws Exception {
        // Sound 3 preselects position 3; the create listener collects every MediaPlayer the code
        // makes, and the shadow is given a 250 ms entry for the raw resource so the player for
        // that sound has media to prepare and play.
        prefs.edit().putInt("Sound", 3).commit();
        final List<MediaPlayer> played = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        int sound = R.raw.sound_5_cyber_beep;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                new ShadowMediaPlayer.MediaInfo(250, 0));
        ListView sounds = subSettings("Sound Pack");
        // Eleven entries; tapping 5 saves Sound 5 and creates exactly one player, which is left
        // playing.
        assertEquals(11, sounds.getAdapter().getCount());
        assertEquals(3, sounds.getCheckedItemPosition());
        tap(sounds, 5);
        assertEquals(5, prefs.getInt("Sound", 0));
        assertEquals(1, played.size());
        assertTrue(played.get(0).isPlaying());
    }
}

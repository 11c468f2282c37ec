/*
 * Checks the settings screen reached from ViratStart's drawer. The home page and JavaScript values
 * set there are the ones the browser screen then loads with. Its third entry starts
 * ViratReactiveDirectoryChooser. The chooser walks folders and stores the folder it shows into
 * default shared preferences, and the download screen then shows that folder as its save folder.
 * Every test starts with storage mounted and write permission granted.
 */
package com.lorsatix.xxhdvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.xxhdvideodownloader.activity.ViratReactiveDirectoryChooser;
import com.lorsatix.xxhdvideodownloader.activity.ViratSetting;
import com.lorsatix.xxhdvideodownloader.activity.ViratStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ViratSettingTest {
    /**
     * The app's default shared preferences, the store the settings screen and the chooser write
     * into.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        ViratStartTest.grantStorage();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("deprecation")
    ViratSetting openSettings(ViratStart start) {
        // Robolectric records started activities instead of launching them. So the drawer choice
        // only leaves an Intent, and ViratSetting is built from that Intent by hand.
        ViratStartTest.choose(start, R.id.nav_settings);
        Intent intent = shadowOf(start).getNextStartedActivity();
        ViratSetting settings = Robolectric.buildActivity(ViratSetting.class, intent).setup().get();
        // Runs work posted during setup so the preference screen is settled before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @SuppressWarnings("deprecation")
    @Test
    public void homePageAndJavascriptSetHereAreWhatTheBrowserUses() {
        ViratStart start = Robolectric.setupActivity(ViratStart.class);
        ViratSetting settings = openSettings(start);
        EditTextPreference home = (EditTextPreference) settings.findPreference("home");
        CheckBoxPreference javascript = (CheckBoxPreference) settings.findPreference("javascript");
        // JavaScript starts out enabled.
        assertTrue(javascript.isChecked());
        home.setText("www.example.net");
        javascript.setChecked(false);

        ViratStartTest.choose(start, R.id.nav_browser);
        WebView web = ((ViratWebBrowserFragment) ViratStartTest.shown(start)).mWebView;
        assertEquals("http://www.example.net", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void downloadFolderEntryOpensTheChooser() {
        ViratSetting settings = openSettings(Robolectric.setupActivity(ViratStart.class));
        ListView entries = settings.getListView();
        // The list has three entries. Position 2 (also passed as the id) is the third one, the
        // download folder entry.
        assertEquals(3, entries.getCount());
        entries.performItemClick(null, 2, 2);
        assertEquals(ViratReactiveDirectoryChooser.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the index-th direct child of root that is an instance of type, counting only
     * matching children, or null if there are fewer matches. Because index-- compares before it
     * decrements, index 0 means the first match. For example, with children TextView, Button,
     * Button and type Button with index 1, the first Button takes index to 0 and the second Button
     * is returned. root must be a ViewGroup, and grandchildren are not searched.
     */
    static <T extends View> T find(View root, Class<T> type, int index) {
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child) && index-- == 0) {
                return type.cast(child);
            }
        }
        return null;
    }

    @Test
    public void chooserStepsThroughFoldersAndChoosesTheOneShown() {
        // The chooser opens on "All Video Downloader" under external storage, as the first
        // assertion shows. The two folders made here give it entries to list.
        File base = new File(Environment.getExternalStorageDirectory(), "All Video Downloader");
        new File(base, "Music").mkdirs();
        new File(base, "Movies/Old").mkdirs();
        ViratReactiveDirectoryChooser chooser = Robolectric.setupActivity(ViratReactiveDirectoryChooser.class);
        View root = chooser.getSupportFragmentManager().findFragmentByTag("RDC").getView();
        TextView path = find(root, TextView.class, 0);
        ListView folders = find(root, ListView.class, 0);
        // The buttons are found by the root's child order, the third child, so a layout change
        // there breaks this lookup.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) root).getChildAt(2);

        assertEquals(base.getPath(), path.getText().toString());
        // Entry 0 is ".." for going up. The subfolders follow in name order, so "Movies" comes
        // before "Music".
        assertEquals("..", folders.getItemAtPosition(0));
        assertEquals("Movies", folders.getItemAtPosition(1));
        assertEquals("Music", folders.getItemAtPosition(2));
        folders.performItemClick(null, 1, 1);
        assertEquals(base + "/Movies", path.getText().toString());
        assertEquals("Old", folders.getItemAtPosition(1));
        // Choosing ".." moves back to the parent folder.
        folders.performItemClick(null, 0, 0);
        assertEquals(base.getPath(), path.getText().toString());

        // The second button neither stores a folder nor finishes the chooser.
        find(buttons, Button.class, 1).performClick();
        assertFalse(prefs.contains("downloadFolder"));
        assertFalse(chooser.isFinishing());

        // Shows "Music" and confirms with the first button. That stores the shown path and
        // restarts ViratStart with NEW_TASK and CLEAR_TOP, and the chooser finishes.
        folders.performItemClick(null, 2, 2);
        find(buttons, Button.class, 0).performClick();
        assertEquals(base + "/Music", prefs.getString("downloadFolder", null));
        Intent home = shadowOf(chooser).getNextStartedActivity();
        assertEquals(ViratStart.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(chooser.isFinishing());

        // Turning off the full disclaimer lets the download screen open without that dialog, so
        // its save-folder field can be read at once.
        prefs.edit().putBoolean("disclaimerFull", false).commit();
        assertEquals(base + "/Music", ViratVideoDownloaderBrowserTest.text(ViratVideoDownloaderBrowserTest.open(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://a.com/v.mp4"))), R.id.textSaveFolder));
    }
}

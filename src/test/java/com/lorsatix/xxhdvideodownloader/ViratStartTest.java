/*
 * Drives ViratStart under Robolectric. It checks the start-up fragment, the download folder
 * preference and directory created at start, the drawer's screens and outgoing intents, the help
 * dialog, the order in which Back is handled, the storage permission flow and the rating dialog
 * counted in "numAperture". Before each test, mountStorage mounts storage and grants write
 * permission. The static helpers grantStorage, choose and shown are also used by ViratSettingTest
 * and ViratVideoDownloaderBrowserTest.
 */
package com.lorsatix.xxhdvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.lorsatix.xxhdvideodownloader.activity.ViratSetting;
import com.lorsatix.xxhdvideodownloader.activity.ViratStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViratStartTest {
    /**
     * The share item sends this text. The rate item also falls back to this web link when nothing
     * handles the market Uri.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=com.lorsatix.xxhdvideodownloader";

    SharedPreferences prefs;
    /**
     * Root of external storage; the expected folder paths are built under it.
     */
    File storage;

    @Before
    public void mountStorage() {
        grantStorage();
        storage = Environment.getExternalStorageDirectory();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A device with mounted storage that the user let the app write to. */
    static void grantStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Answers the pending permission request as Android's permission screen does. */
    static void answer(ViratStart activity, int result) {
        // Robolectric records a permission request as a started activity with the
        // REQUEST_PERMISSIONS action. Taking it here also removes it from the queue of started
        // activities.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // Only the write-storage permission is answered, with the given result, PERMISSION_GRANTED
        // or PERMISSION_DENIED, in the extras form the platform's result uses.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** Chooses a drawer item as a tap on the NavigationView does. */
    static void choose(ViratStart activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Drawer handlers can post their work, such as fragment transactions. Idling the main
        // looper runs it so callers can check the result straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment now in R.id.container, or null if there is none.
     */
    static Object shown(ViratStart activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startsOnHomeAndCreatesTheFolderPreference() {
        ViratStart activity = Robolectric.setupActivity(ViratStart.class);

        assertTrue(shown(activity) instanceof ViratMainHomeFragment);
        // With no stored folder, start-up stores "All Video Downloader" under storage as
        // downloadFolder and creates that directory.
        assertEquals(storage + "/All Video Downloader", prefs.getString("downloadFolder", null));
        assertTrue(new File(storage, "All Video Downloader").isDirectory());
    }

    @Test
    public void drawerOpensEachScreen() {
        ViratStart activity = Robolectric.setupActivity(ViratStart.class);
        ShadowActivity shadow = shadowOf(activity);

        choose(activity, R.id.nav_video);
        assertTrue(shown(activity) instanceof ViratVideoListFragment);
        choose(activity, R.id.nav_browser);
        assertTrue(shown(activity) instanceof ViratWebBrowserFragment);
        choose(activity, R.id.nav_home);
        assertTrue(shown(activity) instanceof ViratMainHomeFragment);

        choose(activity, R.id.nav_settings);
        // Settings is its own activity, so the drawer choice shows up only as a started Intent.
        assertEquals(ViratSetting.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        choose(activity, R.id.share_app);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(STORE, share.getStringExtra(Intent.EXTRA_TEXT));

        choose(activity, R.id.nav_rate);
        // By default the rate item opens the market scheme Uri.
        assertEquals(Uri.parse("market://details?id=com.lorsatix.xxhdvideodownloader"), shadow.getNextStartedActivity().getData());

        // Without a store app the market link can't be opened: the https link is used instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE));
        // With activity checks on, starting an intent no activity resolves throws. This made-up
        // browser resolves only the web link, so the market Uri fails and the rate item must fall
        // back to STORE.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        choose(activity, R.id.nav_rate);
        assertEquals(Uri.parse(STORE), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void helpMenuShowsHelpAndCloseOnlyCloses() {
        ViratStart activity = Robolectric.setupActivity(ViratStart.class);

        // clickMenuItem returns true only when the activity handled the help item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_help));
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.helpTitle), shadowOf(help).getTitle());
        assertEquals(activity.getString(R.string.help), shadowOf(help).getMessage());

        // The negative button only dismisses the dialog; the activity keeps running.
        help.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(help.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesDrawerThenBrowserHistoryThenReturnsHomeThenQuitsOnSecondPress() {
        ViratStart activity = Robolectric.setupActivity(ViratStart.class);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // The drawer opens without animation, but Back closes it with a slide. Idling one second
        // lets that slide run before the drawer is checked.
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the closing slide ends
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        choose(activity, R.id.nav_browser);
        ViratWebBrowserFragment browser = (ViratWebBrowserFragment) shown(activity);
        // While the page has history, Back calls goBack once and the browser stays shown.
        shadowOf(browser.mWebView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(browser.mWebView).getGoBackInvocations());
        assertTrue(shown(activity) instanceof ViratWebBrowserFragment);
        // With no history left, Back returns to the home fragment, as it does from the video list
        // below.
        shadowOf(browser.mWebView).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ViratMainHomeFragment);

        choose(activity, R.id.nav_video);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ViratMainHomeFragment);

        // On home, the first Back only shows the toast. Idling three seconds passes the two-second
        // window, so the next press counts as a first press again and only the press after it
        // finishes the activity.
        activity.onBackPressed();
        assertEquals("Press Back again to quit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // after 2 seconds the first press no longer counts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedAndGrantCreatesTheFolder() {
        // With permission denied, start-up requests it with
        // virat_MY_PERMISSIONS_REQUEST_WRITE_STORAGE and creates no folder until it is granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "folder" is already "converted" and downloadFolder points elsewhere. The grant below is
        // still expected to create "All Video Downloader".
        prefs.edit().putString("folder", "converted").putString("downloadFolder", storage + "/Elsewhere").commit();
        ViratStart activity = Robolectric.setupActivity(ViratStart.class);
        assertEquals(ViratStart.virat_MY_PERMISSIONS_REQUEST_WRITE_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
        File folder = new File(storage, "All Video Downloader");
        assertFalse(folder.exists());

        // denied where Android says to explain: the rationale dialog asks again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // A denial while a rationale should be shown starts no new request. A rationale dialog
        // shows instead, and its positive button asks again; that request is the one answered as
        // granted next.
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        rationale.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(folder.isDirectory());

        // denied with "never ask again": asked no more
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // A new activity asks again at start-up. A denial without a rationale leaves no dialog
        // request and no further request.
        activity = Robolectric.setupActivity(ViratStart.class);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void folderPreferenceBecomesTheDownloadFolderOnce() {
        // An old "folder" value, here "Videos", becomes downloadFolder as storage + "/Videos".
        // "folder" is then set to "converted", so a later start does not convert it again.
        prefs.edit().putString("folder", "Videos").commit();
        Robolectric.setupActivity(ViratStart.class);
        assertEquals(storage + "/Videos", prefs.getString("downloadFolder", null));
        assertEquals("converted", prefs.getString("folder", null));
        assertTrue(new File(storage, "Videos").isDirectory());

        // A stored downloadFolder is kept on later starts, and its directory is created if
        // missing.
        prefs.edit().putString("downloadFolder", storage + "/Chosen").commit();
        Robolectric.setupActivity(ViratStart.class);
        assertEquals(storage + "/Chosen", prefs.getString("downloadFolder", null));
        assertTrue(new File(storage, "Chosen").isDirectory());
    }

    @Test
    public void thirdOpeningShowsTheRatingDialog() {
        ViratStart activity = Robolectric.setupActivity(ViratStart.class);
        choose(activity, R.id.nav_video);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The count goes up at start-up and with each drawer choice made here. Back to home leaves
        // it at 2, and no dialog is shown below 3.
        assertEquals(2, prefs.getInt("numAperture", 0));
        assertEquals(null, ShadowDialog.getLatestDialog());

        choose(activity, R.id.nav_browser);
        // Reaching 3 shows the rating dialog. Button01 opens the market Uri and closes the dialog.
        assertEquals(3, prefs.getInt("numAperture", 0));
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.Button01).performClick();
        assertEquals(Uri.parse("market://details?id=com.lorsatix.xxhdvideodownloader"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(rate.isShowing());

        // Setting the count back to 2 makes the next choice reach 3 again and show the dialog once
        // more.
        prefs.edit().putInt("numAperture", 2).commit();
        choose(activity, R.id.nav_settings);
        rate = ShadowDialog.getLatestDialog();
        // Button02 only closes the dialog. The settings activity started by the drawer choice is
        // the only Intent recorded.
        rate.findViewById(R.id.Button02).performClick();
        assertFalse(rate.isShowing());
        assertEquals(ViratSetting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}

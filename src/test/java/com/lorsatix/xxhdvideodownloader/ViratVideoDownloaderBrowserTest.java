/*
 * Drives ViratVideoDownloaderBrowser, the screen opened with a link through VIEW or SEND intents.
 * It covers the save folder and suggested name it shows, the one-time full disclaimer, the
 * download disclaimer and its remind box, and the countdown when that disclaimer is off. It also
 * covers the overwrite question, the copy with a notification for a link the download manager is
 * not given, and the error for a blank link. Each test starts with storage granted and
 * downloadFolder set to "Saved" under external storage.
 */
package com.lorsatix.xxhdvideodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatix.xxhdvideodownloader.activity.ViratVideoDownloaderBrowser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViratVideoDownloaderBrowserTest {
    /**
     * The last path segment, "clip.mp4", is the suggested file name, and ".mp4" gives the MIME
     * type "video/mp4".
     */
    static final String LINK = "http://www.example.com/videos/clip.mp4";

    SharedPreferences prefs;
    File folder;

    @Before
    public void setUp() {
        ViratStartTest.grantStorage();
        folder = new File(Environment.getExternalStorageDirectory(), "Saved");
        folder.mkdirs();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("downloadFolder", folder.getPath()).commit();
    }

    static ViratVideoDownloaderBrowser open(Intent intent) {
        // setClass aims any intent at this screen, so callers build it with only an action and
        // data or extras. setup takes the activity through create, start and resume.
        intent.setClass(RuntimeEnvironment.getApplication(), ViratVideoDownloaderBrowser.class);
        return Robolectric.buildActivity(ViratVideoDownloaderBrowser.class, intent).setup().get();
    }

    static String text(ViratVideoDownloaderBrowser activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void skipFullDisclaimer() {
        // The full disclaimer shows on opening while this flag is missing or true.
        prefs.edit().putBoolean("disclaimerFull", false).commit();
    }

    ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void showsFolderAndNameFromTheLinkAndTheDisclaimerOnce() {
        ViratVideoDownloaderBrowser activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertEquals(folder.getPath(), text(activity, R.id.textSaveFolder));
        assertEquals("clip.mp4", text(activity, R.id.editFileName));

        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.disclaimer_full), shadowOf(disclaimer).getMessage());
        // The neutral button stores disclaimerFull as false and then shows the help dialog.
        disclaimer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("disclaimerFull", true));
        assertEquals(activity.getString(R.string.helpTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void sharedTextLinksAreNamedAndCleaned() {
        skipFullDisclaimer();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ViratVideoDownloaderBrowser activity = open(share.putExtra(Intent.EXTRA_TEXT, "http://www.example.com/get?id=5&name=song.mp3"));
        // The shared link's path and query are joined with "?", "=" and "&" removed:
        // "get?id=5&name=song.mp3" becomes "getid5namesong.mp3".
        assertEquals("getid5namesong.mp3", text(activity, R.id.editFileName));

        // A long last segment is not used as the name. With the subfolder "one" already in the
        // save folder, the name expected is "File_1.mp4".
        new File(folder, "one").mkdir();
        activity = open(share.putExtra(Intent.EXTRA_TEXT, "http://www.example.com/" + "a-very-long-name-of-a-video-file-here.mp4"));
        assertEquals("File_1.mp4", text(activity, R.id.editFileName));
    }

    @Test
    public void downloadDisclaimerThenDownloadManager() {
        skipFullDisclaimer();
        ViratVideoDownloaderBrowser activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        ((EditText) activity.findViewById(R.id.editFileName)).setText(" my?clip.mp4 ");

        activity.findViewById(R.id.startBtn).performClick();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        // Button02 closes the download disclaimer without enqueuing anything.
        disclaimer.findViewById(R.id.Button02).performClick();
        assertFalse(disclaimer.isShowing());
        assertEquals(0, downloads().getRequestCount());

        activity.findViewById(R.id.startBtn).performClick();
        disclaimer = ShadowDialog.getLatestDialog();
        ((CheckBox) disclaimer.findViewById(R.id.checkRemind)).setChecked(true);
        disclaimer.findViewById(R.id.Button01).performClick();
        assertFalse(prefs.getBoolean("disclaimerDownload", true));
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(Uri.parse(LINK), shadowOf(request).getUri());
        // The typed name " my?clip.mp4 " is trimmed and cleaned to "myclip.mp4" and placed in the
        // save folder as a file Uri.
        assertEquals(Uri.parse("file://" + folder + "/myclip.mp4"), shadowOf(request).getDestination());
        assertEquals("video/mp4", shadowOf(request).getMimeType());
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void existingFileAsksFirstAndWithoutDisclaimerCountsDown() throws Exception {
        skipFullDisclaimer();
        prefs.edit().putBoolean("disclaimerDownload", false).commit();
        ViratVideoDownloaderBrowser activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        activity.findViewById(R.id.startBtn).performClick();
        // With the download disclaimer off, a tap disables the button and shows a countdown in its
        // label. No request exists after 1.5 seconds, and exactly one exists 4 seconds later.
        assertFalse(activity.findViewById(R.id.startBtn).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(text(activity, R.id.startBtn).startsWith("Download will start in: "));
        assertEquals(0, downloads().getRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, downloads().getRequestCount());

        // An existing "clip.mp4" makes the tap ask first with the "exist" title. Its positive
        // button enqueues the second request and finishes the screen.
        Files.write(new File(folder, "clip.mp4").toPath(), new byte[]{1});
        activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        activity.findViewById(R.id.startBtn).performClick();
        AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exist), shadowOf(overwrite).getTitle());
        overwrite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, downloads().getRequestCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkThatDownloadManagerRefusesIsCopiedWithANotification() throws Exception {
        skipFullDisclaimer();
        byte[] video = new byte[5000];
        // The last byte is set so that a copy cut short would not match the source.
        video[4999] = 7;
        File source = new File(Files.createTempDirectory("web").toFile(), "movie.mp4");
        Files.write(source.toPath(), video);
        // Running AsyncTask work on the calling thread means the copy has finished by the time the
        // click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A file Uri is a link the download manager is not given, so the screen copies the bytes
        // itself and no request is enqueued.
        ViratVideoDownloaderBrowser activity = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(source)));
        activity.findViewById(R.id.startBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();

        assertEquals(0, downloads().getRequestCount());
        File saved = new File(folder, "movie.mp4");
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted through the main looper, so tasks run one at a time, at most
        // 20, until it appears. Idling then runs the rest, which removes it and shows the
        // downloadOk toast with the saved path.
        for (int i = 0; i < 20 && shadowOf(notifications).size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, shadowOf(notifications).size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(activity.getString(R.string.downloadOk) + " " + saved, ShadowToast.getTextOfLatestToast());

        // a source that can't be read
        activity = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(source.getParent(), "gone.mp4"))));
        activity.findViewById(R.id.startBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.downloadProblem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyLinkShowsTheErrorAndCloses() {
        // A blank shared text shows the "Error!" dialog with noVideoLink, and its neutral button
        // finishes the activity.
        ViratVideoDownloaderBrowser activity = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " "));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error!", shadowOf(error).getTitle());
        assertEquals(activity.getString(R.string.noVideoLink), shadowOf(error).getMessage());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

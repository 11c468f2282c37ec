/*
 * Robolectric tests for the in-app browser that ViratStart shows under nav_browser, driven through
 * the fragment's WebView and the clients it installs. They cover how typed text becomes a URL, the
 * stop/reload button and progress bar, and the home page and JavaScript setting read from
 * preferences. They also cover how links to media files are sent to ViratVideoDownloaderBrowser
 * instead of being loaded. ShadowWebView records loads and reloads, and the tests call the
 * WebViewClient and WebChromeClient callbacks by hand to play out page events.
 */
package com.lorsatix.xxhdvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.lorsatix.xxhdvideodownloader.activity.ViratStart;
import com.lorsatix.xxhdvideodownloader.activity.ViratVideoDownloaderBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ViratWebBrowserFragmentTest {

    ViratStart activity;

    /**
     * Opens the browser screen and returns the fragment's WebView, read straight from its mWebView
     * field, which this test reaches by sharing the package.
     */
    WebView openBrowser() {
        ViratStartTest.grantStorage();
        activity = Robolectric.setupActivity(ViratStart.class);
        ViratStartTest.choose(activity, R.id.nav_browser);
        return ((ViratWebBrowserFragment) ViratStartTest.shown(activity)).mWebView;
    }

    @Test
    public void browsesFromHomeWithTheGoButtonAndTheKeyboard() {
        WebView web = openBrowser();
        ShadowWebView shadow = shadowOf(web);
        // With no preferences set, the home page is Google and JavaScript is on; the top banner is
        // hidden on this screen.
        assertEquals("http://www.google.com", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.startAppBanner).getVisibility());

        EditText url = activity.findViewById(R.id.urlText);
        url.setText("www.example.com");
        activity.findViewById(R.id.go).performClick();
        assertEquals("http://www.example.com", shadow.getLastLoadedUrl());
        url.setText("cute cats");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Text with a space is taken as a search: it goes to Google with the space encoded as %20,
        // and the keyboard Go action acts like the button.
        assertEquals("http://www.google.com/search?q=cute%20cats", shadow.getLastLoadedUrl());
        url.setText("www.youtube.com");
        activity.findViewById(R.id.go).performClick();
        // A YouTube address is not opened; Google's home page is loaded in its place.
        assertEquals("http://www.google.com", shadow.getLastLoadedUrl());

        // loading: the action button stops, then reloads
        View action = activity.findViewById(R.id.action);
        // The tag holds the button's state: stop while a page loads, reload once loading has
        // stopped or finished.
        assertEquals("stop", action.getTag());
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browserProgress).getVisibility());
        action.performClick();
        assertEquals("reload", action.getTag());
        // The second click reloads the page exactly once and puts the button back to stop.
        action.performClick();
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals("stop", action.getTag());

        web.loadUrl("http://www.example.com/page");
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        // Progress of 100 and the finished page hide the bar, copy the page's URL into the address
        // field and set the button to reload.
        shadow.getWebViewClient().onPageFinished(web, "http://www.example.com/page");
        assertEquals(View.GONE, activity.findViewById(R.id.browserProgress).getVisibility());
        assertEquals("http://www.example.com/page", url.getText().toString());
        assertEquals("reload", action.getTag());
    }

    @Test
    public void homeAndJavascriptComeFromThePreferences() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("home", "www.example.org").putBoolean("javascript", false).commit();
        WebView web = openBrowser();
        assertEquals("http://www.example.org", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void mediaLinksGoToTheDownloadScreen() {
        WebView web = openBrowser();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Returning false lets the WebView load an ordinary page itself, and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://www.example.com/page.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.example.com/clip.MP4?x=1"));
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViratVideoDownloaderBrowser.class.getName(), download.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("http://www.example.com/clip.MP4?x=1"), download.getData());
        assertEquals("video/*", download.getType());
        assertEquals("http://www.google.com", shadowOf(web).getLastLoadedUrl());

        // a started download lets the next load through once
        client.onLoadResource(web, "http://www.example.com/next.mp4");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The one skip was used by next.mp4; this image, whose name only contains .mp4, starts
        // nothing, while stream.mp4 below does.
        client.onLoadResource(web, "http://www.example.com/thumb.mp4.jpg");
        assertNull(shadowOf(activity).getNextStartedActivity());
        client.onLoadResource(web, "http://www.example.com/stream.mp4");
        assertEquals(Uri.parse("http://www.example.com/stream.mp4"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aFailedStartDoesNotBlockLaterMediaLinks() {
        WebView web = openBrowser();
        WebViewClient client = shadowOf(web).getWebViewClient();
        ComponentName downloader = new ComponentName(activity, ViratVideoDownloaderBrowser.class);
        // Unregisters the download screen and makes Robolectric check activities, so starting it
        // now throws ActivityNotFoundException.
        ActivityInfo info = shadowOf(activity.getPackageManager()).removeActivity(downloader);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The link is still consumed though the start fails, so the client catches the exception
        // itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.example.com/clip.mp4"));
        client.onLoadResource(web, "http://www.example.com/stream.mp4");
        // The activity is still missing, so this load starts nothing either.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        client.onLoadResource(web, "http://www.example.com/stream.mp4");
        // Once the activity is back, the next media load must start it, so the failed attempts
        // left no skip pending.
        assertEquals(downloader, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}

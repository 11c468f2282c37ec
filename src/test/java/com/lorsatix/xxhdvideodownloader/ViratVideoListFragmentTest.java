/*
 * Robolectric tests for the saved-video list that ViratStart shows under nav_video. Each test
 * fills the download folder with empty files whose modified times set their order, then opens the
 * list through the activity. It then checks the grid, its labels, playback on tap, the empty
 * state, pull-to-refresh and the kept scroll position. Storage permission is granted before each
 * test. Files are saved before openList, because the list reads the folder when it is shown; the
 * refresh test is the exception and adds its file afterwards.
 */
package com.lorsatix.xxhdvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorsatix.xxhdvideodownloader.activity.ViratStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViratVideoListFragmentTest {
    File folder;
    ViratStart activity;

    @Before
    public void setUp() {
        ViratStartTest.grantStorage();
        // The folder the list reads, created up front so every test starts with it in place; files
        // go in only through save.
        folder = new File(Environment.getExternalStorageDirectory(), "All Video Downloader");
        folder.mkdirs();
    }

    /**
     * Creates an empty file with the given modified time in milliseconds; only this time decides
     * its place in the list, since names and creation order don't match it.
     */
    File save(String name, long modified) throws Exception {
        File file = new File(folder, name);
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    RecyclerView openList() {
        activity = Robolectric.setupActivity(ViratStart.class);
        ViratStartTest.choose(activity, R.id.nav_video);
        return activity.findViewById(R.id.recycler_view);
    }

    /**
     * Reads the name text of the row at an adapter position; a holder exists only for rows already
     * laid out, so this suits rows on screen.
     */
    static String label(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void listsSavedFilesNewestFirstAndPlaysOnTap() throws Exception {
        // Files are made out of time order, and their names don't sort by time either, so only the
        // modified time can put new.mp4 first.
        save("old.mp4", 1000000L);
        File newest = save("new.mp4", 3000000L);
        save("middle.mp4", 2000000L);
        RecyclerView list = openList();

        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(3, list.getAdapter().getItemCount());
        // Labels number the rows by position, not by file name: row 0 reads 1 and row 2 reads 3.
        assertEquals("Saved Stories: 1", label(list, 0));
        assertEquals("Saved Stories: 3", label(list, 2));
        assertEquals(View.GONE, activity.findViewById(R.id.noimagetxt).getVisibility());

        // Row 0 is the newest file, so tapping it must ask a player to open new.mp4 as a video.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(newest), play.getData());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void emptyFolderShowsNoRecordAndSwipeRefreshFindsNewFiles() throws Exception {
        RecyclerView list = openList();
        TextView empty = activity.findViewById(R.id.noimagetxt);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No Record!!!", empty.getText().toString());

        // The file is added after the list is shown, so only a refresh can make it appear.
        save("clip.mp4", 1000000L);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRecyclerView);
        // the listener that a swipe down calls
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, list.getAdapter().getItemCount());
        // Calling onRefresh directly doesn't turn the spinner on, so this shows the fragment turns
        // it on itself. It keeps it on for two seconds, then hides it and shows the toast.
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(swipe.isRefreshing());
        assertEquals("Refreshed!", ShadowToast.getTextOfLatestToast());

        // leaving the list before the two seconds are up
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        ViratStartTest.choose(activity, R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Still one toast: the delayed end of a refresh started before leaving must not show a
        // toast once the list is gone.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void scrollPositionSurvivesLeavingTheList() throws Exception {
        for (int i = 0; i < 40; i++) {
            // Distinct modified times, 1000000 ms apart, give 40 rows in a fixed order, enough
            // that row 30 lies off the first screen.
            save("clip" + i + ".mp4", 1000000L * (i + 1));
        }
        RecyclerView list = openList();
        list.scrollToPosition(30);
        // Lets the pending layout run so the scroll has taken effect before the first visible row
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        int first = ((GridLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertTrue(first > 0);

        ViratStartTest.choose(activity, R.id.nav_home);
        ViratStartTest.choose(activity, R.id.nav_video);
        // The list is looked up again since its view is built anew on return; its first visible
        // row must match the one seen before leaving.
        list = activity.findViewById(R.id.recycler_view);
        assertEquals(first, ((GridLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }
}

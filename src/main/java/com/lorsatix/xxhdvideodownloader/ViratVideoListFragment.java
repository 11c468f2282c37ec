/*
 * Shows the files in the "All Video Downloader" folder on external storage as a two-column grid,
 * newest first, with a text notice when there are none. getData reads and sorts the folder and
 * builds one model per file. The setup method wraps that list in a new adapter, and a
 * pull-to-refresh repeats the setup and stops the spinner two seconds later. The grid's scroll
 * position goes into a static bundle on pause and is restored on resume, so it outlives this
 * fragment instance.
 */
package com.lorsatix.xxhdvideodownloader;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A simple {@link Fragment} subclass.
 */
public class ViratVideoListFragment extends Fragment {

    private RecyclerView virat_recyclerView;
    private SwipeRefreshLayout virat_recyclerLayout;
    private RecyclerView.LayoutManager virat_mLayoutManager;
    private ViratGalleryAdapter virat_recyclerViewAdapter;
    /**
     * Static, so the saved scroll state is shared by every instance and survives the fragment
     * being recreated within the same process.
     */
    private static Bundle mBundleRecyclerViewState;
    private File[] virat_files;
    TextView virat_norecord;

    public ViratVideoListFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_video_list, container, false);
        virat_recyclerView = v.findViewById(R.id.recycler_view);
        virat_recyclerLayout = v.findViewById(R.id.swipeRecyclerView);
        virat_norecord = v.findViewById(R.id.noimagetxt);
        // Both steps need the three views found just above, so they must run after those lookups.
        virat_initComponents();
        virat_setUpRecyclerView();

        return v;
    }

    /**
     * Each call builds a fresh adapter from a new folder scan rather than updating the old one,
     * which is how a refresh picks up new files.
     */
    private void virat_setUpRecyclerView() {
        virat_recyclerView.setHasFixedSize(true);
        virat_mLayoutManager = new GridLayoutManager(getActivity(), 2);
        virat_recyclerView.setLayoutManager(virat_mLayoutManager);
        virat_recyclerViewAdapter = new ViratGalleryAdapter(getActivity(), getData());
        virat_recyclerView.setAdapter(virat_recyclerViewAdapter);
        virat_recyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Files are ordered newest first and labelled by position: the newest becomes "Saved Stories:
     * 1" and the next "Saved Stories: 2". An exception while sorting or building returns whatever
     * models were added so far.
     */
    private ArrayList<ViratGalleryModel> getData() {
        final ArrayList<ViratGalleryModel> imageList = new ArrayList<>();

        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/All Video Downloader";
        this.virat_files = new File(filePath).listFiles();
        // a missing download folder counts as an empty one
        if (this.virat_files == null) {
            this.virat_files = new File[0];
        }
        try
        {
            Arrays.sort(virat_files, new arraySortMethod());
             for (int i = 0; i < virat_files.length; i++) {
                 File video = virat_files[i];
                 ViratGalleryModel model = new ViratGalleryModel("", Uri.EMPTY, "", "");
                 model.setName("Saved Stories: "+(i+1));
                     model.setFilename( video.getName());
                     model.setUri(Uri.fromFile(video));
                     model.setPath(virat_files[i].getAbsolutePath());
                         imageList.add(model);

             }
             // Runs while the adapter is being built, so the notice reflects this scan.
             if(imageList.size() == 0){
                 virat_norecord.setVisibility(View.VISIBLE);
                 virat_norecord.setText("No Record!!!");
             }else{
                 virat_recyclerView.setVisibility(View.VISIBLE);
                 virat_norecord.setVisibility(View.GONE);
             }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return imageList;
    }

    class arraySortMethod implements Comparator<File>
    {
        arraySortMethod() {}

        /**
         * Compares last-modified times in reverse, so a file changed at 2000 ms sorts before one
         * changed at 1000 ms. Equal times give 0 and keep their existing order.
         */
        public int compare(File file1, File file2)
        {
            if (file1.lastModified() > file2.lastModified()) {
                return -1;
            }
            if (file1.lastModified() < file2.lastModified()) {
                return 1;
            }
            return 0;
        }
    }
    private void virat_initComponents() {
        virat_recyclerLayout.setOnRefreshListener(new recycleLayoutMethod());
    }

    class recycleLayoutMethod implements SwipeRefreshLayout.OnRefreshListener
    {
        recycleLayoutMethod() {}

        /**
         * The scan runs synchronously before the timer is posted, and the spinner is cleared on a
         * fixed two-second timer rather than when the work ends.
         */
        public void onRefresh()
        {
            virat_recyclerLayout.setRefreshing(true);
            virat_setUpRecyclerView();
            // A Handler made without a looper binds to the calling thread, here the main thread,
            // so the runnable may touch views.
            new Handler().postDelayed(new endRefreshHandler(), 2000L);
        }

        class endRefreshHandler implements Runnable
        {
            endRefreshHandler() {}

            public void run()
            {
                virat_recyclerLayout.setRefreshing(false);
                // No toast once the list has been left.
                if (getActivity() != null) Toast.makeText(getActivity(), "Refreshed!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // save RecyclerView state for onResume
        if (virat_recyclerView != null)
        {
            // A new bundle is stored even when there is no layout manager, and resume then passes
            // a null state to restore.
            mBundleRecyclerViewState = new Bundle();
            if (virat_recyclerView.getLayoutManager() != null) {
                Parcelable listState = virat_recyclerView.getLayoutManager().onSaveInstanceState();
                mBundleRecyclerViewState.putParcelable("recycler_state", listState);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // restore RecyclerView state
        if (mBundleRecyclerViewState != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable("recycler_state");
            virat_recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }
}

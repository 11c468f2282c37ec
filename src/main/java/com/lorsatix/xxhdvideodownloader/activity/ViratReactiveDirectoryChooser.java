/*
 * Lets the user pick a download folder: onCreate adds a directory chooser fragment opened at the
 * folder stored under "downloadFolder" in the default preferences, and the chosen-event handler
 * writes the picked folder back under that key, then opens ViratStart and closes this activity. A
 * cancel event changes nothing.
 */
package com.lorsatix.xxhdvideodownloader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.lorsatix.xxhdvideodownloader.R;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryCancelEvent;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryChosenEvent;
import com.turhanoz.android.reactivedirectorychooser.ui.DirectoryChooserFragment;
import com.turhanoz.android.reactivedirectorychooser.ui.OnDirectoryChooserFragmentInteraction;

import java.io.File;

public class ViratReactiveDirectoryChooser extends AppCompatActivity implements OnDirectoryChooserFragmentInteraction {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.virat_main);

        addDirectoryChooserFragment();
    }

    void addDirectoryChooserFragment()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // When no folder has been saved yet, this falls back to an "All Video Downloader" folder
        // under the external storage root.
        String downloadFolder= pref.getString("downloadFolder",Environment.getExternalStorageDirectory().getAbsolutePath()+"/All Video Downloader");

        DirectoryChooserFragment directoryChooserFragment= DirectoryChooserFragment.newInstance(new File(downloadFolder));

        // The fragment goes into R.id.container under tag "RDC" and onto the back stack under the
        // same name.
        getSupportFragmentManager().beginTransaction().addToBackStack( "RDC" ).add(R.id.container,directoryChooserFragment,"RDC").commit();

    }

    /**
     * Cancelling leaves both the saved folder and this activity as they are.
     */
    public void onEvent(OnDirectoryCancelEvent event){
    }

    @SuppressLint("WrongConstant")
    public void onEvent(OnDirectoryChosenEvent event)
    {
        File selecteddownloadFolder = event.getFile();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("downloadFolder", selecteddownloadFolder.toString());
        // commit() writes the value synchronously, so it is stored before ViratStart is launched.
        edit.commit();
        Intent intent= new Intent(getApplicationContext(), ViratStart.class);
        // If a ViratStart already exists in the task, CLEAR_TOP removes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }
}

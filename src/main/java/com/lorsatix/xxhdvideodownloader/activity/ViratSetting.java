package com.lorsatix.xxhdvideodownloader.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lorsatix.xxhdvideodownloader.R;

/**
 * Settings: the browser's home page, JavaScript and the download folder (which opens
 * ViratReactiveDirectoryChooser).
 */
public class ViratSetting extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

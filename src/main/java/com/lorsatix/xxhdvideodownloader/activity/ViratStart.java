/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and one container that swaps between
 * the home, video list and web browser fragments. onCreate asks for external-storage write
 * permission, resolves the download folder from default shared preferences and starts loading an
 * interstitial ad before it wires the drawer. Most drawer selections, and Back from a fragment
 * other than home or the browser, go through checkAndShowAperture. That method counts openings in
 * preferences, shows the rating dialog on the third and, when the package name matches the one it
 * checks, shows an ad on every third. mInterstitialAd must be created by showGoogleInterstitial
 * before Back or navigation touch it.
 */
package com.lorsatix.xxhdvideodownloader.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.lorsatix.xxhdvideodownloader.R;
import com.lorsatix.xxhdvideodownloader.ViratMainHomeFragment;
import com.lorsatix.xxhdvideodownloader.ViratUtils;
import com.lorsatix.xxhdvideodownloader.ViratVideoListFragment;
import com.lorsatix.xxhdvideodownloader.ViratWebBrowserFragment;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.File;

public class ViratStart extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code shared by every requestPermissions call in this class and matched in
     * onRequestPermissionsResult, so all three request paths end in the same handler.
     */
    public static final int virat_MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 123;
    public int countVar;
    DrawerLayout virat_drawer;
    /**
     * Set by gestisciFolder to the resolved download directory.
     */
    File folder;
    /**
     * Static, and filled in onCreate; checkAndShowAperture and rating compare against it, so they
     * rely on onCreate having run first.
     */
    private static String PACKAGE_NAME;
    /**
     * Set by the first Back on the home fragment and cleared 2000 ms later by
     * resetDoubleBackMethod.
     */
    private boolean virat_doubleBackToExitPressedOnce = false;
    /**
     * Absolute path of the download directory as resolved by gestisciFolder: either a path from
     * preferences or the app-private files directory.
     */
    private String virat_folderString;
    /**
     * Last opening count read from and written back to the "numAperture" preference.
     */
    private int virat_numeroAperture;
    /**
     * Created in showGoogleInterstitial; onBackPressed and checkAndShowAperture call isLoaded on
     * it with no null check, so it must exist before either runs.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.virat_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // checkFolder runs here only when permission is already held; otherwise
        // onRequestPermissionsResult calls it once the user grants. gestisciFolder runs either
        // way.
        if (checkPermission()) {
            checkFolder();
        }
        gestisciFolder();

        // Must come before any Back or drawer handling, because those paths dereference
        // mInterstitialAd.
        showGoogleInterstitial();
        PACKAGE_NAME = getPackageName();
        virat_drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, virat_drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens to the drawer so the toolbar icon follows open and close; syncState
        // sets the icon to the drawer's current state.
        virat_drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Only on first creation: after a configuration change the fragment manager restores the
        // fragment that was showing, and replacing it would throw that state away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new ViratMainHomeFragment(), "HOME").commit();
        }
    }

    /**
     * Returns true only when the permission is already held. False means a rationale dialog or a
     * system request is now pending, and the outcome arrives later in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("ResourceType")
    public boolean checkPermission() {
        // Below Marshmallow the permission is granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else {

            // The rationale flag is true after an earlier denial without "don't ask again"; the
            // dialog's positive button then issues the request through requestPermissionMethod.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle("Permission necessary");
                builder.setMessage("Write Storage permission is necessary to Download Videos!!!");
                builder.setPositiveButton(android.R.string.yes, new ViratStart.requestPermissionMethod());
                AlertDialog alert = builder.create();
                alert.show();

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        virat_MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
            }
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Other request codes are ignored. An empty grantResults (an interrupted request) is
        // handled like a denial and re-asks through checkAgain. A denial with "don't ask again"
        // leaves the rationale flag false, so nothing further happens.
        switch (requestCode) {
            case virat_MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted to write in external storage
                    checkFolder();
                } else if (grantResults.length == 0 || ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Permission denied, ask again unless the user chose never to be asked
                    checkAgain();
                }
                return;
            }
        }
    }


    /**
     * Creates a fixed "All Video Downloader" folder at the external storage root, separate from
     * the preference-based path in gestisciFolder. mkdir creates only the last path segment, and
     * the outcome is only logged.
     */
    public void checkFolder() {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/All Video Downloader");
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }
        if (success) {
            Log.d("Folder", "Already Created");
        }
    }

    /**
     * Same rationale-or-request choice as checkPermission, without the version check or a return
     * value; it is reached only after a denial.
     */
    @SuppressLint("ResourceType")
    public void checkAgain() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("Permission necessary");
            builder.setMessage("Write Storage permission is necessary to Download Videos!!!");
            builder.setPositiveButton(android.R.string.yes, new ViratStart.requestPermissionAgainMethod());
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    virat_MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
        }
    }

    @Override
    public void onBackPressed() {


        // Checks run in priority order: close an open drawer, then step back in browser history,
        // then return any other fragment to home, and only on home use the double-press exit.
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ViratWebBrowserFragment) {
            ViratWebBrowserFragment fragment = (ViratWebBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment == null) return;
            if (fragment.mWebView.canGoBack()) {
                fragment.mWebView.goBack();
            } else {
                // When the browser has no history left, a ready interstitial is shown; otherwise a
                // StartApp ad is shown and a new Google interstitial is loaded for next time.
                // Either way the container returns to home.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    StartAppAd.showAd(this);
                    requestNewGoogleInterstitial();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new ViratMainHomeFragment(), "HOME").commit();
            }
        } else if (!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof ViratMainHomeFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new ViratMainHomeFragment(), "HOME").commit();
            // Leaving a non-home fragment counts as an opening, so it can trigger the rating
            // dialog or an ad.
            checkAndShowAperture(true);
        } else {
            // A second Back within 2000 ms exits. resetDoubleBackMethod clears the flag after that
            // window.
            if (virat_doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                this.virat_doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Press Back again to quit", Toast.LENGTH_LONG).show();

                // A Handler created on the main thread posts to the main looper, so the flag is
                // reset on the UI thread that also reads it.
                new Handler().postDelayed(new ViratStart.resetDoubleBackMethod(), 2000);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The help item opens a dialog built by ViratUtils.alertboxHelp; every other item is left
        // to the superclass.
        if (id == R.id.action_help) {
            ViratUtils.alertboxHelp(ViratStart.this, getString(R.string.helpTitle), getString(R.string.help), false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Home, video list and browser each count an opening and replace the container. Settings,
     * share and rate start other activities, leave fragment null and return early after closing
     * the drawer.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            checkAndShowAperture(true);
            fragment = new ViratMainHomeFragment();
        } else if (id == R.id.nav_video) {
            checkAndShowAperture(true);
            fragment = new ViratVideoListFragment();
        } else if (id == R.id.nav_browser) {
            checkAndShowAperture(false);
            fragment = new ViratWebBrowserFragment();
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(ViratStart.this, ViratSetting.class));
            checkAndShowAperture(true);
            virat_drawer.closeDrawers();

        } else if (id == R.id.share_app) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(shareIntent);
            virat_drawer.closeDrawers();

        } else if (id == R.id.nav_rate) {
            // The market scheme needs a store app to handle it; if none does, startActivity throws
            // ActivityNotFoundException and the web listing URL is opened instead.
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));
            try {
                this.startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e) {
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName())));
            }
            virat_drawer.closeDrawers();

        }

        // Items that don't open a fragment are done here
        if (fragment == null) {
            return true;
        }

        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawer(Gravity.START);

        // Unlike onCreate and onBackPressed, this replacement sets no "HOME" tag.
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit();

        return true;
    }

    /**
     * One-time migration of the folder preference. For example, on first run "folder" is missing,
     * so it defaults to "All Video Downloader". That is not "converted", so the full path under
     * the storage root is stored as "downloadFolder" and "folder" becomes "converted". Later runs
     * read "downloadFolder" directly. Without external storage, the app-private files directory is
     * used and preferences are left as they are.
     */
    private void gestisciFolder() {
        if (ViratUtils.isExternalStorageAvailable()) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = settings.edit();

            virat_folderString = settings.getString("folder", "All Video Downloader");

            if (virat_folderString.equals("converted")) {
                virat_folderString = settings.getString("downloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/All Video Downloader");
            } else {
                virat_folderString = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + settings.getString("folder", "All Video Downloader");
                virat_folderString  = ViratUtils.ltrim(virat_folderString);
                virat_folderString  = ViratUtils.rtrim(virat_folderString);
                edit.putString("downloadFolder", virat_folderString);
                edit.putString("folder", "converted");
                // commit writes synchronously, so the migrated values are saved before the folder
                // is created below.
                edit.commit();
            }
        } else {
            virat_folderString = getFilesDir().getAbsolutePath();
        }
        folder = new File(virat_folderString);
        if (folder.exists()) {
            Log.w("gestisciFolder", "Folder - " + virat_folderString + " exist");
        } else {
            // mkdir creates only the final directory, so its parent must already exist; the
            // boolean result is not checked.
            folder.mkdir();
            Log.w("gestisciFolder", "Create new folder - " + virat_folderString);

        }
    }

    /**
     * Read, increment, write. For example, a stored 2 becomes 3: the rating dialog opens, and
     * since 3 % 3 is 0 an ad is also shown when the package name matches. At 6, 9 and so on only
     * the ad path runs. apply saves in the background, but the in-memory preferences update at
     * once, so the next read sees the new count.
     */
    private void checkAndShowAperture(boolean showAd) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ViratStart.this);
        SharedPreferences.Editor edit = settings.edit();

        virat_numeroAperture = settings.getInt("numAperture", 0);
        Log.d("numAperture---> ", "" + virat_numeroAperture);

        virat_numeroAperture++;
        edit.putInt("numAperture", virat_numeroAperture);
        edit.apply();
        if (virat_numeroAperture == 3) rating(); //show my rating Dialog
        if (((PACKAGE_NAME.equals("com.lorsatix.xxhdvideodownloader")) && (virat_numeroAperture % 3 == 0))) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                StartAppAd.showAd(this);
                requestNewGoogleInterstitial();
            }
        } else if ((PACKAGE_NAME.equals("com.lorsatix.xxhdvideodownloader")) && (showAd == true) && (virat_numeroAperture % 3 == 0)) {
        }
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it. Button01 opens the store
     * listing, falling back to the web URL when no store app is present, then dismisses; Button02
     * only dismisses.
     */
    private void rating() {


        final Dialog Ratedialog = new Dialog(this);
        Ratedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Ratedialog.setContentView(R.layout.dialog_rate);
        Ratedialog.setCancelable(false);
        Button dialogButton = Ratedialog.findViewById(R.id.Button02);
        Ratedialog.findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i;
                if (PACKAGE_NAME.equals("com.lorsatix.xxhdvideodownloader")) {
                    try {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ViratStart.this.getPackageName()));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ViratStart.this.getPackageName()));
                        startActivity(i);
                    }
                } else {
                    try {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ViratStart.this.getPackageName()));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ViratStart.this.getPackageName()));
                        startActivity(i);
                    }
                }
                Ratedialog.dismiss();
            }
        });
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ratedialog.dismiss();
            }
        });
        Ratedialog.show();

    }

    /**
     * Uses the ad unit id from ViratAdActivity when that string is non-empty, and the global
     * resource id otherwise. The listener reloads the ad after each close so a later isLoaded
     * check can succeed.
     */
    public void showGoogleInterstitial() {
        mInterstitialAd = new InterstitialAd(ViratStart.this);
        if (ViratAdActivity.AD_IDS_CONSTANT.AD_MOB_INTRESTITIAL_AD_PUB_ID_1.length() != 0 && ViratAdActivity.AD_IDS_CONSTANT.AD_MOB_INTRESTITIAL_AD_PUB_ID_1 != null) {
            mInterstitialAd.setAdUnitId(ViratAdActivity.AD_IDS_CONSTANT.AD_MOB_INTRESTITIAL_AD_PUB_ID_1);
        } else {
            mInterstitialAd.setAdUnitId(this.getString(R.string.interstitial_global_ad_unit_id));
        }
        mInterstitialAd.setAdListener(new ViratStart.GoogleAdListner());
        requestNewGoogleInterstitial();
    }

    /**
     * Each call starts a fresh load, with one registered test device attached to the request.
     */
    private void requestNewGoogleInterstitial() {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .addTestDevice("436C786898029765E924ED5F7215FF19")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * An interstitial can be shown only once per load, so closing it triggers the next load.
     */
    class GoogleAdListner extends com.google.android.gms.ads.AdListener {
        @SuppressLint("WrongConstant")
        @Override
        public void onAdClosed() {

            requestNewGoogleInterstitial();
        }
    }

    /**
     * Positive-button action of the dialog in checkAgain; it asks the system again with the shared
     * request code.
     */
    class requestPermissionAgainMethod implements DialogInterface.OnClickListener {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityCompat.requestPermissions(ViratStart.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    virat_MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
        }
    }

    /**
     * Positive-button action of the first rationale dialog in checkPermission; it follows the same
     * request path as requestPermissionAgainMethod.
     */
    class requestPermissionMethod implements DialogInterface.OnClickListener {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityCompat.requestPermissions(ViratStart.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    virat_MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
        }
    }

    /**
     * Posted 2000 ms after the first Back on home; once it runs, the next Back starts the count
     * again instead of exiting.
     */
    class resetDoubleBackMethod implements Runnable {
        @Override
        public void run() {
            virat_doubleBackToExitPressedOnce = false;
        }
    }


}

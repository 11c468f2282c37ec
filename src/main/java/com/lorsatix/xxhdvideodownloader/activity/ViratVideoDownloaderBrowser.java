/*
 * Takes a video link from the launching intent, either its data URI or shared text, and works out
 * a save folder and file name that the user can edit before downloading. onCreate reads the link,
 * counts opens, prepares a notification and calls gestisciFolder, which calls gestisciNomeFile;
 * these fill the shared fields for the link, folder, file count and name. The start button checks
 * whether the target file exists and goes through either confermaAlert or showDisclaimer, and both
 * paths end in startDownload. startDownload hands the job to the system DownloadManager and falls
 * back to virat_DownloadFileAsync, which streams the file and reports progress in the
 * notification. Interstitial ads are loaded and shown only when the package name matches a fixed
 * value.
 */
package com.lorsatix.xxhdvideodownloader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lorsatix.xxhdvideodownloader.R;
import com.lorsatix.xxhdvideodownloader.ViratUtils;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class ViratVideoDownloaderBrowser extends AppCompatActivity {

    /**
     * Set in both onCreate and onResume and compared against a fixed package name to decide
     * whether ads and the download countdown are used.
     */
    private static String PACKAGE_NAME;
    private SharedPreferences virat_preferencias;
    /**
     * The link as text. Null means there is no usable link, and onResume then skips the folder and
     * name work.
     */
    private String virat_dataS;
    private Uri virat_data = null;
    private String virat_folderString;
    /**
     * Number of entries in the save folder. It is used only to build the fallback name such as
     * "File_12.mp4" for names longer than 40 characters.
     */
    private int virat_nFiles;
    /**
     * Full target path, folder plus "/" plus name. Both startDownload and the async task rebuild
     * it, and the success toast shows it.
     */
    private String virat_newoutput = "";
    private String virat_fileExtension;
    private String virat_nomeFile = "";
    private TextView virat_textSaveFolder;
    private EditText virat_editFileName;
    private Button virat_startBtn;
    /**
     * Created in virat_controllaVisita and used later by the download disclaimer dialog, so that
     * method must run before showDisclaimer.
     */
    private SharedPreferences.Editor virat_editor;
    /* notification */
    private NotificationManager virat_notificationManager;
    private Notification virat_notification;
    /**
     * Highest percentage shown so far. startDownload resets it to 0, and the notification is
     * redrawn only when a new value exceeds it.
     */
    private int virat_progresso;
    /**
     * Whole megabytes from integer division, so a 5,000,000-byte file shows as 4 Mb.
     */
    private int virat_pesoVideo;
    /**
     * Notification id chosen per fallback download: a multiple of 10 from 0 to 9990.
     */
    private int virat_notificationN;

    /* Interstitial */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onResume() {
            super.onResume();
            // onResume also runs right after onCreate, so on first start the folder and name
            // fields are computed twice. This refresh updates the fields but not the folder label
            // or the name box.
            PACKAGE_NAME = getPackageName();
        virat_preferencias = PreferenceManager.getDefaultSharedPreferences(ViratVideoDownloaderBrowser.this);
        // no link to work on once the error alert is up
        if (virat_dataS != null) gestisciFolder();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_download);
        PACKAGE_NAME = getPackageName();

        // The interstitial is created and loaded only for this package name, so mInterstitialAd
        // stays null otherwise.
        if (PACKAGE_NAME.equals("com.lorsatix.xxhdvideodownloader")) {
        mInterstitialAd = newInterstitialAd();
        loadInterstitial();
        }
        // recupero i dati della pagina
        final Intent intent = getIntent();
        // A VIEW intent carries the link as its data URI; without one the shared EXTRA_TEXT is
        // used instead.
        virat_data = intent.getData();

        virat_textSaveFolder = findViewById(R.id.textSaveFolder);
        virat_editFileName = findViewById(R.id.editFileName);
        virat_startBtn = findViewById(R.id.startBtn);

        if (virat_data != null) {
            virat_dataS = virat_data.toString();
        } else {
            try {
                virat_dataS = intent.getStringExtra(Intent.EXTRA_TEXT);
            } catch (NullPointerException e) {
                Log.w("Error", "nullPointerException");
                virat_alertboxGeneric("Error!", getString(R.string.noVideoLink), true);
                virat_dataS = null;
            }
        }

        // controllo se posso andare avanti altrimenti esco
        try {
            // An empty or single-space link shows an alert that closes the activity when
            // dismissed. Nulling the link stops onResume from processing it, and the return skips
            // the rest of setup.
            if (virat_dataS.equals("") || virat_dataS.equals(" ")) {
                virat_alertboxGeneric("Error!", getString(R.string.noVideoLink), true);
                virat_dataS = null;
                return;
            }
        } catch (NullPointerException e) {
            System.exit(0);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());

        }
        virat_preferencias = PreferenceManager.getDefaultSharedPreferences(ViratVideoDownloaderBrowser.this);
        // Must precede any path to showDisclaimer because it creates virat_editor.
        virat_controllaVisita();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        configureNotificationBar();
        // Needs the preferences loaded just above and a non-null link, both guaranteed at this
        // point.
        gestisciFolder();

        // setto cartella di salvattagio
        virat_textSaveFolder.setText(virat_folderString);
        virat_editFileName.setText(virat_nomeFile);
        virat_startBtn.setEnabled(true);
        virat_editFileName.setEnabled(true);
        virat_startBtn.setOnClickListener(new virat_startBtnPressed());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 is handled. A grant needs no action, while a denial or an empty
        // result array shows a toast.
        switch (requestCode) {
            case 1:

                if (grantResults.length > 0

                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(ViratVideoDownloaderBrowser.this,
                            "Permission denied to read your External storage", Toast.LENGTH_LONG)
                            .show();

                }
                return;
        }
    }

    /**
     * Shown when the target file already exists. Yes disables the button and starts the download
     * directly, skipping the disclaimer and countdown; No just closes the dialog.
     */
    protected void confermaAlert() {

        final AlertDialog dialog = new AlertDialog.Builder(ViratVideoDownloaderBrowser.this)
                .create();
        dialog.setTitle(getString(R.string.exist));
        dialog.setMessage(getString(R.string.sure));

        dialog.setButton (DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        virat_startBtn.setEnabled(false);
                        dialog.cancel();
                        startDownload();

                    }
                });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.show();

    }

    /**
     * The "disclaimerDownload" preference defaults to true, so the dialog appears until the user
     * ticks its remind box.
     */
    protected void showDisclaimer() {
        // controlla show alert disclaimer
        boolean alertAttiva = virat_preferencias.getBoolean("disclaimerDownload", true);

        if (alertAttiva) {

            alertboxDisclaimerDownload(ViratVideoDownloaderBrowser.this, virat_editor);

        } else {
            if (PACKAGE_NAME.equals("com.lorsatix.xxhdvideodownloader")) {
                // Counts down 4 seconds, showing the remaining whole seconds on the button, then
                // downloads. The button is disabled first so it cannot start a second download.
                CountDownTimer countTime = new CountDownTimer(4000,1000){
                    @Override
                    public void onTick(long millisUntilFinished) {
                        virat_startBtn.setText("Download will start in: "+millisUntilFinished/1000);
                    }
                    @Override
                    public void onFinish() {
                        startDownload();
                    }
                };
                virat_startBtn.setEnabled(false);
                countTime.start();
            }
            else {
                startDownload();
            }
        }
    }

    /**
     * The dialog cannot be cancelled with back, so the user must pick a button. Cancel dismisses
     * without downloading. Download saves false under "disclaimerDownload" when the box is ticked,
     * which later routes showDisclaimer past this dialog, and then starts the download.
     */
    private void alertboxDisclaimerDownload(Context con, final Editor virat_editor) {

        final Dialog dialog = new Dialog(con);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_disclaimer);
        dialog.setCancelable(false);

        final CheckBox checkFirstTime = dialog.findViewById(R.id.checkRemind);

        // if cancel button is clicked
        Button buttonCancel = dialog.findViewById(R.id.Button02);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        // if download button is clicked
        dialog.findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkFirstTime.isChecked()) {

                    virat_editor.putBoolean("disclaimerDownload", false);
                    virat_editor.commit();

                }
                startDownload();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds a notification with a custom progress layout and a tap intent that opens ViratStart.
     * Only the fallback task posts it, and its placeholder text and 10% bar are replaced on the
     * first progress update.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("WrongConstant")
    private void configureNotificationBar() {

        PendingIntent contentIntent = PendingIntent.getActivity(ViratVideoDownloaderBrowser.this,
                0, new Intent(ViratVideoDownloaderBrowser.this, ViratStart.class), 0);
        virat_notification = new Notification(R.mipmap.ic_launcher, getString(R.string.notificationTitle),
                System.currentTimeMillis());
        virat_notification.flags |= Notification.FLAG_AUTO_CANCEL;

        virat_notification.contentView = new RemoteViews(getPackageName(),
                R.layout.download_progress);
        virat_notification.contentIntent = contentIntent;

        virat_notification.contentView.setImageViewResource(R.id.status_icon,
                R.mipmap.ic_launcher);
        virat_notification.contentView.setTextViewText(R.id.status_text, "simulation in progress");
        virat_notification.contentView.setProgressBar(R.id.status_progress, 100, 10, false);

        virat_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    }

    private void gestisciFolder() {
        // recupero cartella preferenze
        virat_folderString = virat_preferencias.getString("downloadFolder",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/Xvideo");
        // recupero dimensioni cartella
        virat_nFiles = 0;

        // listFiles returns null when the path is not a readable directory, which throws here.
        // Each retry tries another spelling: without the trailing slash, then with doubled slashes
        // collapsed. If all three fail the count stays 0.
        try {
            virat_nFiles = new File(virat_folderString + "/").listFiles().length;
        } catch (NullPointerException e) {
            try {
                virat_nFiles = new File(virat_folderString).listFiles().length;
            } catch (NullPointerException e2) {
                try {
                    virat_folderString = virat_folderString.replace("//", "/");
                    virat_nFiles = new File(virat_folderString + "/").listFiles().length;
                } catch (NullPointerException e3) {
                    virat_nFiles = 0;
                }
            }
        }

        Log.i("virat_nFiles", Integer.toString(virat_nFiles));

        try {
            virat_nomeFile = virat_dataS.substring(virat_dataS.lastIndexOf("/"),
                    virat_dataS.length());
        } catch (StringIndexOutOfBoundsException ec) {

            virat_alertboxGeneric("Error!", getString(R.string.noVideoLink), true);

        }

        virat_fileExtension = ViratUtils.getFileExtension(virat_dataS);

        gestisciNomeFile();

    }

    /**
     * The extension check matches anywhere in the name, not only at the end. The length check runs
     * after the extension is appended, so "/clip" becomes "/clip.mp4" (9 characters) and is kept.
     * A 41-character result with 12 files in the folder becomes "File_12.mp4".
     */
    private void gestisciNomeFile() {
        // gestisco nome video
        if (!virat_nomeFile.contains(virat_fileExtension)) {
            virat_nomeFile = virat_nomeFile + virat_fileExtension;
            Log.i("notContainsExt", virat_nomeFile);
        }
        if (virat_nomeFile.length() > 40) {
            Log.w("gestisciNomeFile", "virat_nomeFile " + virat_nomeFile);
            virat_nomeFile = "File_" + (virat_nFiles) + virat_fileExtension;
        }

        virat_nomeFile = ViratUtils.normalizzaStringaPerDownload(virat_nomeFile);
        // Removing every "/" keeps the name a single entry directly inside the save folder and
        // drops the leading slash left by the link cut.
        virat_nomeFile = virat_nomeFile.replace("/", "");

    }

    private void virat_controllaVisita() {
        // recupero preferenze e aumento di 1 i click
        virat_editor = virat_preferencias.edit();

        // The full disclaimer is shown while "disclaimerFull" is true, which is also its default.
        boolean alertEnabled = virat_preferencias.getBoolean("disclaimerFull", true);
        if (alertEnabled) {
            ViratUtils.alertboxDisclaimerFull(this, virat_editor);
        }

        // Counts openings of this screen; the first opening stores 1. A separate editor is used
        // and saved with apply, which does not block.
        int virat_numApertures = virat_preferencias
                .getInt("numApertureDownloaderBrowser", 0) + 1;
        Editor edit = virat_preferencias.edit();
        edit.putInt("numApertureDownloaderBrowser", virat_numApertures);
        edit.apply();
    }

    /**
     * Whichever way the download starts, the activity finishes right away. The DownloadManager job
     * or the fallback task keeps running and reports through the system, a notification or a
     * toast.
     */
    private void startDownload() {
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Reset so the fallback task's first percentage above 0 updates the notification.
        virat_progresso = 0;

        virat_startBtn.setEnabled(false);

        Uri Download_Uri = Uri.parse(virat_dataS);
        try {
            virat_newoutput = virat_folderString + "/" + virat_nomeFile;
            Log.i("Output", virat_newoutput);

            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

            request.setDestinationUri(Uri.parse("file://" + virat_newoutput));
            request.setMimeType(ViratUtils.getMimeType("file://" + virat_newoutput));

            dm.enqueue(request);

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("getExternalPath", Environment.getExternalStorageDirectory().getAbsolutePath());
            new virat_DownloadFileAsync().execute(virat_dataS);
        }

        if (PACKAGE_NAME.equals("com.lorsatix.xxhdvideodownloader")) {
            showInterstitial();
        }

        finish();
        Toast.makeText(ViratVideoDownloaderBrowser.this, "Download started", Toast.LENGTH_LONG).show();


    }

    /**
     * The alert cannot be dismissed with back. Its button finishes the activity only when
     * virat_close is true, which every call here passes.
     */
    protected void virat_alertboxGeneric(final String title,
                                         final String message, final boolean virat_close) {

        new AlertDialog.Builder(ViratVideoDownloaderBrowser.this).setMessage(message)
                .setTitle(title).setCancelable(false)
                .setNeutralButton(getString(R.string.alertClose),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (virat_close) {
                                    finish();
                                }
                            }
                        }).show();

    }


    /**
     * Uses the ad unit constant from ViratAdActivity when it is non-empty, otherwise the ad unit
     * string resource. The listener ensures a fresh ad is loaded after each close.
     */
    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        if (ViratAdActivity.AD_IDS_CONSTANT.AD_MOB_INTRESTITIAL_AD_PUB_ID_1.length()!=0
                && ViratAdActivity.AD_IDS_CONSTANT.AD_MOB_INTRESTITIAL_AD_PUB_ID_1 != null)
            interstitialAd.setAdUnitId(ViratAdActivity.AD_IDS_CONSTANT.AD_MOB_INTRESTITIAL_AD_PUB_ID_1);
        else
            interstitialAd.setAdUnitId(getString(R.string.interstitial_global_ad_unit_id));

        interstitialAd.setAdListener(new gAdListner());
        return interstitialAd;
    }

    /**
     * If no interstitial is ready, a new one starts loading for next time and a StartApp ad is
     * shown instead.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            loadNextInterstitial();
            StartAppAd.showAd(this);
        }
    }

    /**
     * Loads into mInterstitialAd, so newInterstitialAd must have assigned it first.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("436C786898029765E924ED5F7215FF19").build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * After an ad is closed, a new interstitial is created and loaded so one can be ready for the
     * next download. Load failures and successes need no handling.
     */
    class gAdListner extends AdListener {
        @Override
        public void onAdClosed() {
            loadNextInterstitial();
        }

        @Override
        public void onAdFailedToLoad(int error) {
        }

        @Override
        public void onAdLoaded() {
        }
    }

    private void loadNextInterstitial() {
        mInterstitialAd = newInterstitialAd();
        loadInterstitial();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * If the user edited the name box, the edited text goes through the same extension, length and
     * slash rules. For example, "my video" becomes "my video.mp4" before normalisation.
     */
    class virat_startBtnPressed implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!virat_nomeFile.equals(virat_editFileName.getText().toString())) {
                virat_nomeFile = virat_editFileName.getText().toString();
                gestisciNomeFile();
            }

            // Built the same way as the path in startDownload, so the existence check targets the
            // file that would be written.
            File checkFil = new File(virat_folderString + "/" + virat_nomeFile);
            Log.i("CheckFile", virat_folderString + "/" + virat_nomeFile);

            if (checkFil.exists()) {
                confermaAlert();
            } else {
                showDisclaimer();
            }
        }

    }

    /**
     * Fallback download: streams the URL into the target file and posts percentages to the
     * notification. It returns null on success or the exception text on failure.
     */
    class virat_DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A new random id per download so separate fallback downloads use different
            // notifications.
            virat_notificationN = new Random().nextInt(1000) * 10;

        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;

            try {

                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lenghtOfFile = conexion.getContentLength();
                virat_pesoVideo = lenghtOfFile / 1048576;

                Log.d("ANDRO_ASYNC", "Lenght of file: " + virat_pesoVideo);

                // Rebuilt here because the name may have changed since startDownload set it.
                virat_newoutput = virat_folderString + "/" + virat_nomeFile;
                // the streams close at the end of this block, also after an error
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(virat_newoutput)) {

                    byte data[] = new byte[1024];

                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        // Percent is total times 100 over the length, so 524,288 of 1,048,576
                        // bytes gives "50". total is a long, so the product does not overflow for
                        // large files.
                        total += count;
                        // publishing the progress....

                        // After this onProgressUpdate will be called; without a length there is no percentage
                        if (lenghtOfFile > 0) publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }
            // Null signals success to onPostExecute.
            return null;

        }

        /**
         * Progress is published for every 1 KB chunk, so the same percentage repeats many times.
         * Only a rise above the last shown value redraws and re-posts the notification.
         */
        protected void onProgressUpdate(String... objects) {
            if (Integer.parseInt(objects[0]) > virat_progresso) {
                // setting current progress to the progress bard
                Log.d("ANDRO_ASYNC", objects[0]);
                virat_progresso = Integer.parseInt(objects[0]);

                virat_notification.contentView.setTextViewText(R.id.status_text,
                        getText(R.string.downloading) + " " + virat_nomeFile + " -" + " "
                                + virat_pesoVideo + " Mb -" + " " + objects[0] + " %");
                virat_notification.contentView.setProgressBar(R.id.status_progress, 100,
                        virat_progresso, false);
                virat_notificationManager.notify(virat_notificationN, virat_notification);

            }
        }

        /**
         * cancelAll removes the progress notification, along with any other notification this app
         * has posted. The toast shows the saved path on success or a problem message otherwise. If
         * that fails, the catch shows the problem message.
         */
        @Override
        protected void onPostExecute(String error) {
            try {
                virat_notificationManager.cancelAll();
                Toast.makeText(
                        ViratVideoDownloaderBrowser.this,
                        error == null ? getText(R.string.downloadOk) + " " + virat_newoutput : getText(R.string.downloadProblem),
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(ViratVideoDownloaderBrowser.this,
                        getText(R.string.downloadProblem), Toast.LENGTH_LONG).show();
            }

        }
    }




}

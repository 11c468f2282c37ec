/*
 * Static helpers used by the downloader screens: cleaning a name before it becomes a download file
 * name, guessing a file extension or MIME type from a URL, listing writable storage mounts, and
 * showing the disclaimer and help dialogs. Once the disclaimer is accepted it opens the help
 * dialog, and the close buttons can end the whole process through System.exit. The trim helpers
 * feed the name cleaner. The other methods stand alone and keep no state between calls.
 */
package com.lorsatix.xxhdvideodownloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ViratUtils {
    private static final DecimalFormat DF = new DecimalFormat("0.00");
    public static String TARGET_MARKET = "GooglePlay";

    /**
     * Trims leading then trailing whitespace and drops every %, &, !, ?, = and @, so "  a?b=1 "
     * becomes "ab1". Every other character is kept, including slashes and inner spaces.
     */
    public static String normalizzaStringaPerDownload(String str) {
        Log.i("normalizzaStringaInizio", str);
        String nomeFileDaDownload = rtrim(ltrim(str)).replace("%", "").replace("&", "").replace("!", "")
                .replace("?", "").replace("=", "").replace("@", "");
        Log.i("normalizzaStringaFine", nomeFileDaDownload);
        return nomeFileDaDownload;
    }

    /**
     * Accepting writes the "disclaimerFull" flag as false and commits it synchronously before the
     * help dialog opens, while closing ends the process. The dialog is not cancelable, so back or
     * an outside tap cannot dismiss it.
     */
    public static void alertboxDisclaimerFull(final Context context,final SharedPreferences.Editor editor) {
        AlertDialog show = new AlertDialog.Builder(context).setMessage(R.string.disclaimer_full).setTitle("FVD DISCLAIMER").setIcon(R.drawable.ic_info_outline_black_24dp).setCancelable(false).setNeutralButton(context.getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               editor.putBoolean("disclaimerFull", false);
                editor.commit();
                ViratUtils.alertboxHelp(context, context.getString(R.string.helpTitle), context.getString(R.string.help), false);

            }
        }).setNegativeButton(context.getString(R.string.alertClose), new exitMethod()).show();
        ((TextView) show.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * With exit true the close button ends the whole process. With false it only dismisses the
     * dialog, as when it follows the accepted disclaimer.
     */
    public static void alertboxHelp(Context context, String title, String message, final boolean exit) {
        new AlertDialog.Builder(context).setMessage(message).setTitle(title).setIcon(R.mipmap.ic_launcher).setCancelable(false).setNegativeButton(context.getString(R.string.alertClose), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               if(exit == true)
                   System.exit(0);
            }
        }).show();
    }

    /**
     * The extension is read from the URL text alone, so nothing is fetched. Null is returned when
     * that extension maps to no type the platform knows.
     */
    public static String getMimeType(String url) {
        String mimeType = null;
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (ext != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(ext);
        }
        return mimeType;
    }

    /**
     * The primary external storage directory is always the first entry, and the rest come from
     * parsing the output of the mount command. If the command fails, the list holds only that
     * directory.
     */
    public static ArrayList<File> getMounts() {
        int m = 0;
        String lines[];
        ArrayList<File> arrayList = new ArrayList<>();
            arrayList.add(Environment.getExternalStorageDirectory());
        String mounts = "";

        try {
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            // waitFor runs before any reading, so the whole output is collected after the process
            // has exited.
            process.waitFor();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            for (; ; ) {
                read = is.read(buffer);
                if (read == -1) {
                    is.close();
                    break;
                }
                mounts = mounts + new String(buffer, 0, read);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // A failed command leaves mounts empty, which gives one empty line that matches nothing.
        lines = mounts.split("\n");
        while (m < lines.length) {
            String s = lines[m];
            if (!s.toLowerCase(Locale.US).contains("asec")) {
                // Keeps read-write vold lines on a common disk file system and skips any line
                // mentioning asec. Each space-separated token that starts with "/" and has no
                // "vold" in it, such as a mount point, is added once. contains() compares by path,
                // so a path repeated on several lines is dropped.
                if (s.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    String[] parts = s.split(" ");
                    for (int k = 0; k < parts.length; k++) {
                        String device = parts[k];
                        if (device.startsWith("/") && !device.toLowerCase(Locale.US).contains("vold")) {
                            File realDevice = new File(device);
                            if (!arrayList.contains(realDevice)) {
                                arrayList.add(realDevice);
                            }
                        }
                    }
                }
            }
            m++;
        }
        Log.i("out", arrayList.toString());
        return arrayList;
    }

    /**
     * Walks back from the end past whitespace, so an empty or all-whitespace string gives "".
     */
    public static String rtrim(String str) {
        int i = str.length() - 1;
        while ((i >= 0) && (Character.isWhitespace(str.charAt(i)))) {
            i--;
        }
        return str.substring(0, i + 1);
    }

    /**
     * Walks forward past whitespace, so an all-whitespace string gives "".
     */
    public static String ltrim(String str) {
        int i = 0;
        while ((i < str.length()) && (Character.isWhitespace(str.charAt(i)))) {
            i++;
        }
        return str.substring(i);
    }

    /**
     * Known extensions are tried in table order against any position in the name, so
     * "song.mp3.mp4" returns ".mp3" and "a.apk.mp4" returns ".apk".
     */
    public static String getFileExtension(String name) {
        String[] extensions = new String[30];
        extensions[0] = ".apk";
        extensions[1] = ".mp3";
        extensions[2] = ".ape";
        extensions[3] = ".mp4";
        extensions[4] = ".avi";
        extensions[5] = ".wmv";
        extensions[6] = ".wav";
        extensions[7] = ".asf";
        extensions[8] = ".mpg";
        extensions[9] = ".3gp";
        extensions[10] = ".amr";
        extensions[11] = ".ogg";
        extensions[12] = ".oga";
        extensions[13] = ".ogv";
        extensions[14] = ".wma";
        extensions[15] = ".doc";
        extensions[16] = ".ppt";
        extensions[17] = ".pps";
        extensions[18] = ".ppx";
        extensions[19] = ".xls";
        extensions[20] = ".chm";
        extensions[21] = ".txt";
        extensions[22] = ".zip";
        extensions[23] = ".rar";
        extensions[24] = ".pdf";
        extensions[25] = ".mkv";
        extensions[26] = ".swf";
        extensions[27] = ".flv";
        extensions[28] = ".pcs";
        extensions[29] = ".mov";
        for (int i = 0; i < extensions.length; i++) {
            String extension = extensions[i];
            if (name.contains(extension)) {
                Log.i("getFileExtension", "Found - " + extension);
                return extension;
            }
        }
        // The fallback takes the last dot plus the next three characters, so "clip.webm" gives
        // ".web". With fewer than three characters after the dot, or no dot at all, substring
        // throws and "" is returned.
        try {
            return name.substring(name.lastIndexOf("."), 1 + (3 + name.lastIndexOf(".")));
        } catch (StringIndexOutOfBoundsException e) {
        }
        return "";
    }

    /**
     * True only in the mounted read-write state; a read-only mount or a missing card gives false.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shared close-button listener that ends the process with status 0.
     */
    static class exitMethod implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            System.exit(0);
        }
    }
}

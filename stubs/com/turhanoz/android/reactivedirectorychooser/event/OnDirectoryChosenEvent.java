/*
 * Replacement for the folder chooser library (not served here): the event that hands the chosen
 * folder to the host activity.
 */
package com.turhanoz.android.reactivedirectorychooser.event;

import java.io.File;

public class OnDirectoryChosenEvent {
    private final File file;

    public OnDirectoryChosenEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}

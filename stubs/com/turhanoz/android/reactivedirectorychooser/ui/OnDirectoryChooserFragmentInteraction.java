/*
 * Replacement for the folder chooser library (not served here): what the host activity of a
 * DirectoryChooserFragment implements to receive its events.
 */
package com.turhanoz.android.reactivedirectorychooser.ui;

import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryCancelEvent;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryChosenEvent;

public interface OnDirectoryChooserFragmentInteraction {
    void onEvent(OnDirectoryChosenEvent event);

    void onEvent(OnDirectoryCancelEvent event);
}

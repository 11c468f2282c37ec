/*
 * Replacement for the folder chooser library (not served here): the event that tells the host
 * activity the user cancelled.
 */
package com.turhanoz.android.reactivedirectorychooser.event;

public class OnDirectoryCancelEvent {
}

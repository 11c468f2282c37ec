/*
 * Stand-in for the Google Mobile Ads listener, which is not rebuilt here: the callbacks that the
 * app overrides, doing nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}

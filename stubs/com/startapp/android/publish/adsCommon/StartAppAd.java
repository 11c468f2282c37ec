/*
 * Stand-in for the StartApp ad SDK, which is not rebuilt here: there is no ad server, so
 * showAd shows nothing.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
    public static void showAd(Context context) {
    }
}

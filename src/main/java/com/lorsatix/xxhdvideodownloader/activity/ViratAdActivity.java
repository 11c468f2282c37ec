package com.lorsatix.xxhdvideodownloader.activity;

/**
 * Ad unit ids set in code. An empty id means the string resource's id is used.
 */
public class ViratAdActivity {

    public static class AD_IDS_CONSTANT {
        public static String AD_MOB_INTRESTITIAL_AD_PUB_ID_1 = "";
    }
}

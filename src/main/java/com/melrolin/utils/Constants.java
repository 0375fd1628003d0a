/*
 * Holds app-wide constant strings and numbers, including store identifiers built from a package id
 * chosen by the App.PRO_VERSION flag.
 */
package com.melrolin.utils;

import com.melrolin.App;

public class Constants {
    public static final String SUPPORT_EMAIL = "contact@company.example";
    public static final String TERMS_OF_SERVICE_URL = "https://company.example/terms-of-service";
    /**
     * Both store links below are composed from this id, so they change together with the flag.
     */
    public static final String STORE_APP_ID = App.PRO_VERSION ? "com.melrolin" : "ait.podka";
    public static final String MARKET_URI = "market://details?id=" + STORE_APP_ID;
    public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=" + STORE_APP_ID;
    public static final long CLICK_MIN_TIME_ELAPSED_MS = 1000;

    public class JobIDs {
        public static final int MAINTENANCE_SERVICE_JOB_ID = 1;
    }
}

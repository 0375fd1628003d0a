/*
 * Builds the URLs for the app's search and match endpoints, the iTunes podcast search and the
 * popular-series query. Every URL passes through at, so a "directory_server" preference can route
 * it under another server.
 */
package com.melrolin.repository;

import android.text.TextUtils;

import com.melrolin.App;
import com.melrolin.utils.TimeFormatter;

public class ApiUrls {

    private static final String HOST = "https://service.example/";
    private static final String SEARCH_URL = HOST + "api/v1/search";
    private static final String UPDATE_URL = HOST + "api/v1/match";
    private static final String ITUNES_API = "https://itunes.apple.com/search?media=podcast&term=";

    private static final String PLAYER_FM_API_URL = "https://player.fm";

    public static String getPlayerFMPopularSeriesUrl(int latestPeriod, int seriesLimit) {
        // Example: latestPeriod 30 and seriesLimit 20 give
        // ...series_latest_after=30-days-ago...series_limit=20.
        return at(PLAYER_FM_API_URL) + "/featured/topics.json?series_detail=full&series_active=true&series_latest_after=" + getSeriesLatestAfterParam(latestPeriod) + "&series_order=popular&series_offset=0&series_limit=" + seriesLimit + "&redirect=false";
    }

    private static String getSeriesLatestAfterParam(int latestPeriod) {
        int p = latestPeriod;

        // Zero or negative periods fall back to 90 days.
        if(p <= 0) {
            p = 90;
        }

        // Only 15 and 30 have named tokens. Any other period, including the default 90, becomes a
        // seconds timestamp from TimeFormatter.
        if (p == 15) {
            return "15-days-ago";
        } else if (p == 30) {
            return "30-days-ago";
        } else {
            return String.valueOf(TimeFormatter.timestampSecondsDaysAgoRoundedNearest(p));
        }
    }

    public static String getItunesSearchApiUrl(String q) {
        return at(ITUNES_API) + q;
    }

    public static String getSearchUrl() {
        return at(SEARCH_URL);
    }

    public static String getUpdateUrl() {
        return at(UPDATE_URL);
    }

    /**
     * With the "directory_server" setting (e.g. http://127.0.0.1:8080) the address becomes a path
     * under it, its host the first segment; without it, the address as given.
     */
    public static String at(String address) {
        // When App has no instance yet, the preference is not read and the address is returned
        // unchanged.
        String server = App.getInstance() == null ? null
                : App.getSharedPreferences(App.getInstance()).getString("directory_server", null);
        return TextUtils.isEmpty(server) ? address : server + "/" + address.substring(address.indexOf("://") + 3);
    }

}

/*
 * Holds one podcast series for search results, built either from a JSON object or from a Player FM
 * Series, with an equality test on url or title that the presenter uses to drop duplicates when it
 * merges lists.
 */
package com.melrolin.subscribe.search;

import android.text.Html;
import android.text.TextUtils;

import com.melrolin.campaigns.models.Campaign;
import com.melrolin.models.playerfm.Series;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSeries {
    public String title;
    public String url;
    public String description;
    public String info;
    public String imageUrl;
    /** Set on series a campaign promotes. */
    public Campaign campaign;
    public boolean isSubscribed;

    public boolean isSponsoredContent() {
        return campaign != null;
    }

    /**
     * Returns null for null input, for an object with a "count" key, or when a required field is
     * missing, in which case the JSONException is printed. HTML in the description is reduced to
     * plain text.
     */
    public static SearchSeries fromJsonObject(JSONObject resultObject) {
        if (resultObject != null) {
            try {
                final SearchSeries series = new SearchSeries();
                if (resultObject.has("count")) return null;

                series.url = resultObject.getString("url");
                series.title = resultObject.getString("title");
                series.description = Html.fromHtml(resultObject.getString("description")).toString();
                series.imageUrl = resultObject.getString("image_url");

                // info stays null when the category string equals "null", ignoring case.
                if (!resultObject.getString("category").equalsIgnoreCase("null")) {
                    series.info = "Category: " + resultObject.getString("category");
                }

                return series;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static SearchSeries fromPlayerFMSeries(Series series) {
        final SearchSeries searchSeries = new SearchSeries();
        searchSeries.url = series.currentURL;
        searchSeries.title = series.title;
        searchSeries.description = Html.fromHtml(series.description).toString();
        searchSeries.imageUrl = series.imageURL;
        return searchSeries;
    }

    /**
     * Equal when either the url or the title matches, ignoring case; for example, "Show" at u1
     * equals "show" at u2. If this object's url or title is empty, only identity counts.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SearchSeries && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)) {
            return url.equalsIgnoreCase(((SearchSeries) obj).url)
                    || title.equalsIgnoreCase(((SearchSeries) obj).title);
        }
        return super.equals(obj);
    }
}

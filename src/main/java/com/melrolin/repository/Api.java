/*
 * Fetches podcast series from three sources: a popular-series list read with HttpURLConnection and
 * Gson, an iTunes search read with an Apache GET, and the app's own search and match endpoints
 * reached with form POSTs. The three JSON paths end in apiResultToSeriesList, which expects an
 * object keyed "0", "1", and so on. iTunes results are first reshaped into that form by
 * convertItunesJson. Each call builds its own client with the App timeouts and shuts it down in a
 * finally block, so no connection state is shared between calls. JSON parse errors are printed and
 * give null or partial results, while network errors from the Apache-client methods reach the
 * caller.
 */
package com.melrolin.repository;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.http.AndroidHttpClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrolin.App;
import com.melrolin.models.playerfm.ApiResponse;
import com.melrolin.models.playerfm.Channel;
import com.melrolin.models.playerfm.Series;
import com.melrolin.models.playerfm.TypeableResource;
import com.melrolin.models.playerfm.TypeableResourceGsonAdapter;
import com.melrolin.subscribe.JSONResponseHandler;
import com.melrolin.subscribe.search.SearchSeries;
import com.melrolin.utils.Installation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a Context so that searchMatches can call getApplicationContext for the installation id.
 */
public class Api extends ContextWrapper {

    private static final String TAG = "Api";

    public Api(Context base) {
        // Wrapping the application context rather than base means an Api instance never keeps an
        // Activity alive.
        super(base.getApplicationContext());
    }

    /**
     * Returns the series of the Channel parsed from the popular-series URL. It returns null when
     * the status is not a success, when an IOException occurs, or when nothing was parsed.
     * publishTime becomes the latest-activity period in ApiUrls, and limit becomes the series
     * count.
     */
    public ArrayList<Series> playerFMPopularSeries(int publishTime, int limit) {
        Timber.tag(TAG).d("playerFMPopularSeries");
        ApiResponse apiResponse = doPlayerFMApiHttpCall(ApiUrls.getPlayerFMPopularSeriesUrl(publishTime, limit), Channel.class);

        Channel channel = null;

        // doPlayerFMApiHttpCall returns null on failure, so both the response and its object need
        // checking before the cast.
        if(apiResponse != null && apiResponse.getResponseObject() != null) {
            channel = (Channel) apiResponse.getResponseObject();
        }

        if(channel != null) {
            return channel.series;
        }

        return null;
    }

    public ArrayList<SearchSeries> searchItunes(String query) throws Exception {
        Timber.tag(TAG).d("searchItunes: %s", query);
        // Encoding the query keeps spaces and symbols intact inside the term parameter that
        // ApiUrls appends it to.
        String uri = ApiUrls.getItunesSearchApiUrl(URLEncoder.encode(query));
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, App.HTTP_CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, App.HTTP_READ_TIMEOUT);
        final HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpGet get = new HttpGet(URI.create(uri));
        get.setHeader("User-Agent", App.USER_AGENT);
        // Adds a gzip Accept-Encoding header to the request.
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(get);
        ResponseHandler<JSONObject> responseHandler = new JSONResponseHandler();
        JSONObject json;
        try {
            json = httpClient.execute(get, responseHandler);
        } finally {
            // Shutting down in finally releases the connection even when execute throws, and the
            // exception still propagates.
            httpClient.getConnectionManager().shutdown();
        }
        // A null result skips conversion, and apiResultToSeriesList then returns null.
        if(json != null) {
            json = convertItunesJson(json);
        }
        return apiResultToSeriesList(json);
    }

    /**
     * Posts the hashes as one JSON array string in field c. For example, ["x","y"] is sent as
     * c=["x","y"]. Field a carries the installation id and field b the device language code.
     */
    public ArrayList<SearchSeries> searchMatches(List<String> hashes) throws Exception {
        Timber.tag(TAG).d("searchMatches");
        JSONArray jsonArray = new JSONArray(hashes);
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("a", Installation.id(getApplicationContext())));
        nameValuePairs.add(new BasicNameValuePair("b", Locale.getDefault().getLanguage()));
        nameValuePairs.add(new BasicNameValuePair("c", jsonArray.toString()));
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, App.HTTP_CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, App.HTTP_READ_TIMEOUT);
        final HttpClient httpClient = new DefaultHttpClient(httpParameters);
        // UTF-8 form encoding keeps non-ASCII values intact in the posted body.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        HttpPost post = new HttpPost(URI.create(ApiUrls.getUpdateUrl()));
        post.setEntity(entity);
        post.setHeader("User-Agent", App.USER_AGENT);
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);
        ResponseHandler<JSONObject> responseHandler = new JSONResponseHandler();
        JSONObject json;
        try {
            json = httpClient.execute(post, responseHandler);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return apiResultToSeriesList(json);
    }

    /**
     * Uses the same form POST as searchMatches, but id is supplied by the caller, and page is sent
     * as a decimal string in p.
     */
    public ArrayList<SearchSeries> searchMelrolin(String query, int page, String id) throws Exception {
        Timber.tag(TAG).d("searchMelrolin: %s, %s", query, id);
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("a", id));
        nameValuePairs.add(new BasicNameValuePair("b", query));
        nameValuePairs.add(new BasicNameValuePair("p", String.valueOf(page)));
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, App.HTTP_CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, App.HTTP_READ_TIMEOUT);
        final HttpClient httpClient = new DefaultHttpClient(httpParameters);
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        HttpPost post = new HttpPost(URI.create(ApiUrls.getSearchUrl()));
        post.setEntity(entity);
        post.setHeader("User-Agent", App.USER_AGENT);
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);
        ResponseHandler<JSONObject> responseHandler = new JSONResponseHandler();
        JSONObject json;
        try {
            json = httpClient.execute(post, responseHandler);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return apiResultToSeriesList(json);
    }

    /**
     * Reads keys "0" up to length-1 in order and skips any entry that has a count field. For
     * example, {"0":{..},"1":{..},"2":{"count":2}} yields two series. A gap in the numbering or a
     * non-numeric key throws JSONException, which ends the loop and keeps what was collected. The
     * list is created only on the first non-null SearchSeries, so null or all-count input returns
     * null, not an empty list.
     */
    private ArrayList<SearchSeries> apiResultToSeriesList(JSONObject json) {
        ArrayList<SearchSeries> result = null;
        if (json != null) {
            try {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject obj = json.getJSONObject(String.valueOf(i));
                    // Skip the total count entry
                    if (!obj.has("count")) {
                        SearchSeries ss = SearchSeries.fromJsonObject(obj);
                        if (ss != null) {
                            if (result == null) result = new ArrayList<SearchSeries>();
                            result.add(ss);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Turns each element of results into an object with url, title, description, image_url and an
     * empty category, keyed by its index string. description takes artistName. A result missing
     * one of the read fields throws on get and stops the loop, keeping earlier entries. A missing
     * results array gives an empty object, which apiResultToSeriesList turns into null.
     */
    private static JSONObject convertItunesJson(JSONObject json) {
        JSONObject converted = new JSONObject();
        try {
            JSONArray results = json.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject o = results.getJSONObject(i);
                JSONObject series = new JSONObject();
                series.put("url", o.get("feedUrl"));
                series.put("title", o.get("collectionName"));
                series.put("description", o.get("artistName"));
                series.put("image_url", o.get("artworkUrl100"));
                series.put("category", "");
                converted.put(String.valueOf(i), series);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return converted;
    }

    /**
     * Parses the body into responseObjectClass only for a success status. It returns the
     * ApiResponse, or null when the status is not a success or an IOException occurs.
     */
    private ApiResponse doPlayerFMApiHttpCall(String url, Class responseObjectClass) {
        Timber.tag(TAG).d("doPlayerFMApiHttpCall: %s", url);
        HttpURLConnection conn = null;
        InputStreamReader reader = null;
        ApiResponse response = null;
        int statusCode = -1;

        try {
            URL endPoint = new URL(url);
            conn = (HttpURLConnection) endPoint.openConnection();
            conn.setConnectTimeout(App.HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(App.HTTP_READ_TIMEOUT);
            // getResponseCode performs the request. If it throws, statusCode stays -1 and the
            // method returns null.
            statusCode = conn.getResponseCode();
            Timber.tag(TAG).d("doPlayerFMApiHttpCall: statusCode: %s", statusCode);
            if (isPlayerFMServerResponseStatusSuccess(statusCode)) {
                InputStream inputStream = conn.getInputStream();
                reader = new InputStreamReader(inputStream);

                Gson gson;

                // Only TypeableResource gets the registered adapter; every other class is read
                // with a default Gson.
                if (responseObjectClass.equals(TypeableResource.class)) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(TypeableResource.class, new TypeableResourceGsonAdapter());
                    gson = gsonBuilder.create();
                } else {
                    gson = new Gson();
                }

                Object responseObject = gson.fromJson(reader, responseObjectClass);
                response = new ApiResponse(statusCode, responseObject, url);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed before disconnect, and each close step is guarded separately so
            // one failure does not skip the other.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return response;
    }
    /**
     * Accepts any 2xx status and also 304.
     */
    private static boolean isPlayerFMServerResponseStatusSuccess(int statusCode) {
        return (statusCode >= 200 && statusCode <= 299) || statusCode == 304;
    }
}

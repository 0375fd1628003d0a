/*
 * Turns an HTTP reply into a JSONObject for ResponseHandler callers. The status is checked first,
 * then the entity body is unzipped if needed, read whole into a string and parsed.
 */
package com.melrolin.subscribe;

import android.net.http.AndroidHttpClient;

import com.melrolin.utils.Misc;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a search service's reply, gzipped or not, as one JSON object. A status of 300 or above
 * throws HttpResponseException; an empty body gives null.
 */
public class JSONResponseHandler implements ResponseHandler<JSONObject> {

    @Override
    public JSONObject handleResponse(HttpResponse response) throws IOException {
        StatusLine status = response.getStatusLine();
        // Any 3xx, 4xx or 5xx status, such as 304 or 404, fails before the body is read.
        if (status.getStatusCode() >= 300) {
            throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }
        InputStream in = AndroidHttpClient.getUngzippedContent(entity);
        try {
            return new JSONObject(Misc.convertStreamToString(in));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            in.close();
        }
    }
}

/*
 * Keeps one process-wide Volley request queue and adds string, JSON array and JSON object requests
 * to it, each tagged with the caller's context and given the same retry policy. The first
 * getInstance call's context builds the queue, and later contexts are ignored.
 */
package ads.sdk.util;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    private static RequestManager instance = null;
    private RequestQueue requestQueue;

    private RequestManager(Context context){
        requestQueue = Volley.newRequestQueue(context);

    }

    public static RequestManager getInstance(Context context){
        if(instance == null){
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void addRequest(Context ctx, StringRequest request){
        // The context tag lets a caller drop every pending request for that context with the
        // queue's cancelAll(tag).
        request.setTag(ctx);
        // Volley starts with a 3000 ms timeout, allows 2 retries and multiplies by 2.0 each time,
        // so the timeouts run 3000 → 9000 → 27000 ms over at most three attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2.0f));
        getRequestQueue().add(request);
    }

    public void addRequest( Context ctx, JsonArrayRequest request){
        request.setTag(ctx);
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2.0f));
        getRequestQueue().add(request);
    }

    public void addRequest( Context ctx, JsonObjectRequest request){
        request.setTag(ctx);
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2.0f));
        getRequestQueue().add(request);
    }


}

/*
 * Runs a hidden WebView as a JavaScript engine for script that talks back to Java. The constructor
 * loads the given HTML and exposes Java objects as the script globals Android and mfLocalStorage.
 * Readiness is signalled by whichever comes first: the page finishing or a 3-second timer. Scripts
 * run through evaluateScript, which prepends a helper layer that keeps a map of script callbacks
 * under string keys. Network calls requested by script go through one static Volley queue. Their
 * results come back by evaluating a call to the matching map entry on the main looper.
 */
package app.webview.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.bridge.JsBridge;
import app.bridge.LocalStorageBridge;
import ads.sdk.util.Logger;
import com.ads.sdk.core.network.ListenerRequest;
import com.ads.sdk.core.network.TextRequest;
import com.ads.sdk.core.util.DelayedTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance owns one WebView, but the Volley queue and its lazy creation are shared by every
 * instance.
 */
public class JsBridgeController {
    private static final String TAG = "MobfoxSDK";
    private static RequestQueue queue;
    ReadyListener readyListener;
    /**
     * Set by the first of onPageFinished or the 3-second task. Both run on the main looper and
     * check the flag first, so the listener hears about readiness once.
     */
    boolean ready;
    /**
     * Prepended to every evaluated script. The typeof guard keeps callbacks already in the map
     * across evaluations. getCallbackId stores a function under a random 16-character key drawn
     * from 62 characters. require evaluates whatever text Android.require returns. request and
     * requestJSON pass their callback argument straight to Java, so callers must supply a key
     * already in the map. MFTimeout registers the function itself before handing its key to Java.
     */
    private String bridgeScript = "if(typeof(mobfoxCBMap)===\"undefined\") mobfoxCBMap = {};\n" +
            "\n" +
            "getCallbackId = function(callback){\n" +
            "  var key = \"\";\n" +
            "  var possible = \"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\";\n" +
            "\n" +
            "  for (var i = 0; i < 16; i++)\n" +
            "    key += possible.charAt(Math.floor(Math.random() * possible.length));\n" +
            "\n" +
            "  mobfoxCBMap[key] = callback;\n" +
            "  return key;\n" +
            "};\n" +
            "\n" +
            "require = function(str){eval(Android.require(str))};\n" +
            "requestJSON = function(url, params, method,callback){\n" +
            "    Android.requestJSON(url,params,method,callback);\n" +
            "};\n" +
            "request = function(url, params, method, callback){\n" +
            "    Android.request(url,params,method,callback);\n" +
            "};\n" +
            "MFTimeout = function(callback,timeout){\n" +
            "    Android.MFTimeout(getCallbackId(callback),timeout);\n" +
            "};";

    private Map<String, String> values = new HashMap<>();
    private Context context;
    private WebView webView;
    /**
     * Bound to the main looper. It drives the delayed tasks and moves evaluateJavascript calls
     * onto that thread when a caller is on another one.
     */
    protected final Handler handler;
    RetryPolicy retryPolicy;

    /**
     * Keeps only the application context, though the JsBridge is built with the context passed in.
     * A failure to construct the WebView is rethrown as JsInitException, so callers can fall back
     * when no usable engine exists.
     */
    public JsBridgeController(final Context context, String html, ReadyListener readyListener) throws JsInitException {
        this.context = context.getApplicationContext();
        this.readyListener = readyListener;
        ready = false;
        handler = new Handler(this.context.getMainLooper());
        try {
            webView = new WebView(this.context);
        } catch (Throwable e) {
            throw new JsInitException("unable to init js engine, webview engine probably too old");
        }

        // Remote debugging of the page is switched on only for debuggable app builds on API 19 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Both interfaces are added before loadData, so the loaded page can already reach them by
        // these global names.
        webView.addJavascriptInterface(new JsBridge(context, this), "Android");
        webView.addJavascriptInterface(new LocalStorageBridge(), "mfLocalStorage");
        // A missing document becomes a minimal empty page, so something still loads and readiness
        // can come from onPageFinished.
        if (html == null) html = "<html><body></body></html";
        final JsBridgeController controller = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!ready) {
                    Logger.logDebug(TAG, "dbg: ### Controller READY! ###");
                    controller.ready = true;
                    if (JsBridgeController.this.readyListener != null) JsBridgeController.this.readyListener.onReady(controller);
                }
            }
        });
        // Marks the controller ready after a delay if the page has not finished loading by then
        handler.postDelayed(new DelayedTask(this.context) {
            @Override
            public void execute() {
                if (!ready) {
                    Logger.logDebug(TAG, "dbg: ### Controller READY(1)! ###");
                    controller.ready = true;
                    if (JsBridgeController.this.readyListener != null) JsBridgeController.this.readyListener.onReady(controller);
                }
            }
        }, 3000);

        // 5000 ms first timeout and one retry. With Volley's default backoff multiplier of 1, the
        // retry waits 5000 + 5000 × 1 = 10000 ms.
        retryPolicy = new DefaultRetryPolicy(
                5000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // Base64 encoding keeps characters such as # and % in the HTML from being read as URL
        // syntax by loadData.
        webView.loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html", "base64");
    }

    /**
     * A POST (any case) sends the JSON params as form fields. Any other method, including null,
     * becomes a GET with the params appended as a query string. Params that are not a JSON object
     * make the callback run at once with no argument, as a network error does. A success passes
     * the body through toJsValue.
     */
    public void requestJson(final String url, String params, String method, final String callbackId) {
        RequestQueue q = getRequestQueue();
        TextRequest request = null;
        if (method != null && method.equalsIgnoreCase("POST")) {
            Logger.logTrace(TAG, "");
            Logger.logTrace(TAG, "dbg: ### CONTROLLER calls requestJSON(" + url + ", " + params + ", POST, " + callbackId + ") ###");
            Logger.logTrace(TAG, "");
            Logger.logWarning(TAG, "");
            Logger.logWarning(TAG, "dbg: ### CONTROLLER calls requestJSON(" + url + ", " + params + ", POST) ###");
            Logger.logWarning(TAG, "");
            Map<String, String> p = parseToMap(params);
            if (p == null) {
                invokeCallbackWithArgs(callbackId);
                return;
            }

            request = new TextRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.logTrace(TAG, "");
                    Logger.logTrace(TAG, "dbg: ### JsBridge.request responding to jsengine with callbackId = " + callbackId + ":  " + String.format("mobfoxCBMap[\\\"%s\\\"](\\\'%s\\\')", callbackId, response) + "");
                    Logger.logTrace(TAG, "");
                    Logger.logWarning(TAG, "");
                    Logger.logWarning(TAG, "dbg: ### JsBridge.request responding to jsengine with callbackId = " + callbackId + "  ");
                    Logger.logWarning(TAG, "");
                    invokeCallbackWithArgs(callbackId, toJsValue(response));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logError(TAG, "Call returned error " + error.getMessage());
                    invokeCallbackWithArgs(callbackId);
                }
            }) {
                // Volley form-encodes this map as the POST body. p is captured from the enclosing
                // method, so it must stay effectively final.
                @Override
                protected Map<String, String> getParams() {
                    return p;
                }
            };
        } else {
            Logger.logTrace(TAG, "");
            Logger.logTrace(TAG, "dbg: ### CONTROLLER calls requestJSON(" + url + ", GET, " + callbackId + ") ###");
            Logger.logTrace(TAG, "");
            Logger.logTrace(TAG, "dbg: ### CONTROLLER calls requestJSON with " + params + " ###");
            Logger.logTrace(TAG, "");
            Logger.logWarning(TAG, "");
            Logger.logWarning(TAG, "dbg: ### CONTROLLER calls requestJSON(" + url + ", " + params + ", GET) ###");
            Logger.logWarning(TAG, "");
            String fullURL = buildUrl(url, params);
            if (fullURL == null) {
                invokeCallbackWithArgs(callbackId);
                return;
            }
            request = new TextRequest(Request.Method.GET, fullURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.logTrace(TAG, "");
                    Logger.logTrace(TAG, "dbg: ### JsBridge.request responding to jsengine with callbackId = " + callbackId + ":  " + String.format("mobfoxCBMap[\\\"%s\\\"](\\\'%s\\\')", callbackId, response) + "");
                    Logger.logTrace(TAG, "");
                    Logger.logWarning(TAG, "");
                    Logger.logWarning(TAG, "dbg: ### JsBridge.requestJSON responding to jsengine with callbackId = " + callbackId + "  ");
                    Logger.logWarning(TAG, "");
                    invokeCallbackWithArgs(callbackId, toJsValue(response));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logError(TAG, "Call returned error " + error.getMessage());
                    invokeCallbackWithArgs(callbackId);
                }
            });
        }

        // request is set on every path that reaches here, because both branches either assign it
        // or return early.
        request.setRetryPolicy(retryPolicy);
        q.add(request);
    }

    /**
     * Flattens one level of a JSON object into strings. getString turns numbers and booleans into
     * text and nested objects or arrays into their JSON text, so {"a":1,"b":[2]} gives a="1" and
     * b="[2]". It returns null only when params does not parse as an object.
     */
    Map<String, String> parseToMap(String params) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(params);
        } catch (JSONException e) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        String key;
        String value;
        for (Iterator<String> iter = obj.keys(); iter.hasNext(); ) {
            key = iter.next();
            // Reset on each key, so a key whose getString throws maps to an empty string instead
            // of keeping the previous key's value.
            value = "";
            try {
                value = obj.getString(key);
            } catch (JSONException ignored) {
            }
            result.put(key, value);
        }
        return result;
    }


    public String getValue(String callbackId) {
        return values.get(callbackId);
    }

    /**
     * Turns a response body into a JavaScript argument literal. A body that is exactly one JSON
     * object, array, number, boolean or null is passed as is, so {"a":1} arrives as an object.
     * Strings and any other text are quoted, so abc arrives as "abc". A body with trailing text
     * after a JSON value is quoted whole. A blank body is returned unchanged, so the callback runs
     * with no real argument.
     */
    private static String toJsValue(String response) {
        if (response == null) return "null";
        if (response.trim().isEmpty()) return response;
        try {
            JSONTokener tokener = new JSONTokener(response);
            Object value = tokener.nextValue();
            // nextClean returns 0 only at the end of input, which confirms nothing follows the
            // parsed value.
            if (tokener.nextClean() == 0) {
                if (value instanceof JSONObject || value instanceof JSONArray
                        || value instanceof Number || value instanceof Boolean
                        || value == JSONObject.NULL) {
                    return String.valueOf(value);
                }
                if (value instanceof String) {
                    return JSONObject.quote((String) value);
                }
            }
        } catch (JSONException ignored) {
        }
        return JSONObject.quote(response);
    }

    /**
     * Drops newlines and backslash-escapes double quotes so the text can sit inside a
     * double-quoted script string. A null input comes back as the text null through String.format.
     */
    protected String escapeForJs(String value) {
        if (value != null && value.length() > 0) {
            value = value.replace("\n", "")
                    .replace("\"", "\\\"");
        }
        return String.format("%s", value);
    }

    /**
     * Blocks the calling thread until the body arrives, with no timeout on get. Volley delivers
     * results on the main thread, so calling this from the main thread would wait forever. Any
     * failure or interruption is logged, and the empty result is returned.
     */
    public String requireSync(final String url) {
        RequestQueue q = getRequestQueue();
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.GET, url, future, future);
        request.setRetryPolicy(retryPolicy);
        q.add(request);
        String result = "";
        try {
            result = future.get();
        } catch (Throwable e) {
            Logger.logError(TAG, "JS require failed" + e.getMessage());
        }
        return result;
    }

    /**
     * Follows the same flow as requestJson: POST form fields or a GET query, an immediate
     * argument-less callback on bad params or error, and toJsValue on success. The only difference
     * is that it builds a ListenerRequest.
     */
    public void request(final String url, final String jsonParams, String method, final String callbackId) {
        Logger.logTrace(TAG, "dbg: ### CONTROLLER calls request(" + callbackId + ") ###");
        Logger.logWarning(TAG, "");
        Logger.logWarning(TAG, "dbg: ### CONTROLLER calls request(" + url + ", " + method + ") ###");
        Logger.logWarning(TAG, "");
        RequestQueue q = getRequestQueue();
        ListenerRequest request = null;
        if (method != null && method.equalsIgnoreCase("POST")) {
            Map<String, String> p = parseToMap(jsonParams);
            if (p == null) {
                invokeCallbackWithArgs(callbackId);
                return;
            }


            request = new ListenerRequest(Request.Method.POST, url, new ListenerRequest.ResponseListener() {
                @Override
                public void onResponse(String response) {
                    Logger.logTrace(TAG, "");
                    Logger.logTrace(TAG, "dbg: ### JsBridge.request responding to jsengine with callbackId = " + callbackId + ":  " + String.format("mobfoxCBMap[\\\"%s\\\"](\\\'%s\\\')", callbackId, response) + "");
                    Logger.logTrace(TAG, "");
                    Logger.logWarning(TAG, "");
                    Logger.logWarning(TAG, "dbg: ### JsBridge.request responding to jsengine with callbackId = " + callbackId + "  ");
                    Logger.logWarning(TAG, "");
                    invokeCallbackWithArgs(callbackId, toJsValue(response));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logError(TAG, "Call returned error " + error.getMessage());
                    invokeCallbackWithArgs(callbackId);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    return p;
                }
            };
        } else {
            String fullURL = buildUrl(url, jsonParams);
            if (fullURL == null) {
                invokeCallbackWithArgs(callbackId);
                return;
            }
            Logger.logTrace(TAG, "dbg: ### CONTROLLER calls fullURL: " + fullURL + " ###");
            request = new ListenerRequest(Request.Method.GET, fullURL, new ListenerRequest.ResponseListener() {
                @Override
                public void onResponse(String response) {
                    Logger.logTrace(TAG, "");
                    Logger.logTrace(TAG, "dbg: ### JsBridge.request responding to jsengine with callbackId = " + callbackId + ":  " + String.format("mobfoxCBMap[\\\"%s\\\"](\\\'%s\\\')", callbackId, response) + "");
                    Logger.logTrace(TAG, "");
                    Logger.logWarning(TAG, "");
                    Logger.logWarning(TAG, "dbg: ### JsBridge.request responding to jsengine with callbackId = " + callbackId + "");
                    Logger.logWarning(TAG, "");
                    invokeCallbackWithArgs(callbackId, toJsValue(response));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logError(TAG, "Call returned error " + error.getMessage());
                    invokeCallbackWithArgs(callbackId);
                }
            });
        }

        request.setRetryPolicy(retryPolicy);
        q.add(request);
    }

    /**
     * Runs the script callback with no arguments after delay milliseconds on the main looper. This
     * is how a timeout registered by script gets fired.
     */
    public void invokeCallbackLater(final String callbackId, int delay) {
        handler.postDelayed(new DelayedTask(context) {
            @Override
            public void execute() {
                invokeCallback(callbackId);
            }
        }, delay);
    }

    /**
     * Ids that are null or equal to undefined in any letter case are dropped silently. Calls from
     * the WebView's thread evaluate at once, and calls from other threads are posted to it.
     */
    protected void invokeCallback(final String callbackId) {
        if (callbackId == null) return;
        if (callbackId.equalsIgnoreCase("undefined")) return;
        // The map entry is never removed, neither here nor by the helper script, so the same id
        // can be invoked more than once.
        final String script = String.format("mobfoxCBMap[\"%s\"]()", callbackId);
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            webView.evaluateJavascript(script, null);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        }
    }

    /**
     * Calls evaluateJavascript directly without the thread check the callback methods use, so
     * callers must already be on the main looper. The helper functions are redefined on every
     * call, while the callback map survives.
     */
    public void evaluateScript(String script, ValueCallback<String> callback4js) {
        webView.evaluateJavascript(bridgeScript + script, callback4js);
    }

    protected void invokeCallbackWithArgs(final String callbackId, final String... args) {
        if (callbackId == null) return;
        if (callbackId.equalsIgnoreCase("undefined")) return;
        // Arguments must already be script literals and are joined with commas. For an id k, args
        // ["1","{}"] produce mobfoxCBMap["k"](1,{}), and no args produce mobfoxCBMap["k"]().
        final String script = String.format("mobfoxCBMap[\"%s\"](%s)", callbackId, TextUtils.join(",", args));
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            webView.evaluateJavascript(script, null);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        }
    }

    public void evaluate(String script) {
        evaluateScript(script, null);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Wraps an outcome in one object and leaves out null parts. An error of "timeout" with no
     * result passes {"error":"timeout"}, and both null pass {}. The result is stored as a string,
     * not parsed.
     */
    protected void invokeCallbackWithResult(final String callbackId, final String errorString, final String result) {
        if (callbackId == null) return;
        if (callbackId.equalsIgnoreCase("undefined")) return;
        JSONObject resp = new JSONObject();
        try {
            if (errorString != null) resp.put("error", errorString);
            if (result != null) resp.put("result", result);
        } catch (JSONException e) {
            return;
        }
        // JSONObject.toString gives valid object-literal syntax, so it can be inserted into the
        // script unquoted.
        final String script = String.format("mobfoxCBMap[\"%s\"](%s)", callbackId, resp);
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            webView.evaluateJavascript(script, null);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        }
    }

    /**
     * Adds each key of the JSON params as a URL-encoded query parameter and keeps any query
     * already in baseUrl. For example, /p?x=1 with {"a":"b c"} becomes /p?x=1&a=b%20c. It returns
     * null when params is not a JSON object.
     */
    String buildUrl(String baseUrl, String params) {
        Uri.Builder b = Uri.parse(baseUrl).buildUpon();
        JSONObject obj = null;
        try {
            obj = new JSONObject(params);
        } catch (JSONException e) {
            return null;
        }
        String key;
        String value;
        for (Iterator<String> iter = obj.keys(); iter.hasNext(); ) {
            key = iter.next();
            value = "";
            try {
                value = obj.getString(key);
            } catch (JSONException ignored) {
            }
            b.appendQueryParameter(key, value);
        }
        return b.build().toString();
    }

    @SuppressLint("JavascriptInterface")
    public void addInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    /**
     * Synchronized so that concurrent first calls from different threads create a single queue.
     * Building it from the application context lets it outlive any one controller.
     */
    protected synchronized RequestQueue getRequestQueue() {
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }

    public class JsInitException extends Exception {
        public JsInitException(String message) {
            super(message);
        }
    }

    /**
     * Called on the main looper once the page has finished loading, or after 3 seconds if loading
     * has not finished by then.
     */
    public interface ReadyListener {
        void onReady(final JsBridgeController controller);
    }
}

package app.bridge;

import ads.sdk.util.PrefsStore;
import ads.sdk.util.SdkUtils;
import android.content.Context;
import android.webkit.JavascriptInterface;

public class StorageBridge {

    private Context context;
    public StorageBridge( Context context) {

        this.context = context;
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public void createBool(String key, boolean v) {
        PrefsStore.getInstance(context).putBoolean2(key, v);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public void createDouble(String key, double v) {
        PrefsStore.getInstance(context).putDouble(key, v);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public void createInt(String key, int v) {
        PrefsStore.getInstance(context).putInt2(key, v);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public void createLong(String key, long v) {
        PrefsStore.getInstance(context).putLong2(key, v);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public void createString(String key, String v) {
        PrefsStore.getInstance(context).putString2(key, v);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public void deleteBool(String key) {
        PrefsStore.getInstance(context).removeQuietly(key);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public void deleteDouble(String key) {
        PrefsStore.getInstance(context).removeValue(key);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public void deleteInt(String key) {
        PrefsStore.getInstance(context).removeKey(key);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public void deleteLong(String key) {
        PrefsStore.getInstance(context).removeItem(key);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public void deleteString(String key) {
        PrefsStore.getInstance(context).removeEntry(key);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public boolean readBool(String key) {
        return PrefsStore.getInstance(context).getBoolean(key, false);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public double readDouble(String key) {
        return PrefsStore.getInstance(context).getDouble(key, 0.0);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public int readInt(String key) {
        return PrefsStore.getInstance(context).getInt(key,0);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public long readLong(String key) {
        return PrefsStore.getInstance(context).getLong(key,0L);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public String readString(String key) {
        String v = PrefsStore.getInstance(context).getString(key,"");
        if ((key.equalsIgnoreCase("tag.html")) || (key.equalsIgnoreCase("player.html"))) {
            String filename = key.toLowerCase();
            String value = SdkUtils.readLocalJsAsset(context, filename);
            if (value != null) {
                return value;
            }
        }
        return v;
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public void updateBool(String key, boolean v) {
        PrefsStore.getInstance(context).putBoolean2(key, v);
    }

    // primitive types and Strings are supported only
    @JavascriptInterface
    public void updateDouble(String key, double v) {
        PrefsStore.getInstance(context).putDouble(key, v);
    }
    // primitive types and Strings are supported only
    @JavascriptInterface
    public void updateInt(String key, int v) {
        PrefsStore.getInstance(context).putInt2(key, v);
    }

    // primitive types and Strings are supported only
    @JavascriptInterface
    public void updateLong(String key, long v) {
        PrefsStore.getInstance(context).putLong2(key, v);
    }

    // primitive types and Strings are supported only
    @JavascriptInterface
    public void updateString(String key, String v) {
        PrefsStore.getInstance(context).putString2(key, v);
    }


}

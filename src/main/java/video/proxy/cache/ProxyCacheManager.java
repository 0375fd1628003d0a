/*
 * Lazily builds one process-wide proxy cache server and rewrites video URLs through it, falling
 * back to the original URL when no server exists. The first getInstance call builds the server,
 * after which it is never rebuilt, so a null server stays null.
 */
package video.proxy.cache;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

public class ProxyCacheManager {
    private static ProxyCacheManager instance;
    private static HttpProxyCacheServer server;

    private ProxyCacheManager() {
    }

    public static ProxyCacheManager getInstance(Context context) {
        ProxyCacheManager i = instance;
        if(i == null) {
            i = createInstance(context);
            instance = i;
        }
        return i;
    }

    private static ProxyCacheManager createInstance(Context context) {
        if (server == null) {
            server = createServer(context);
        }
        return new ProxyCacheManager();
    }

    /**
     * Checks that the proxy cache server class and its getProxyUrl method exist.
     * If they do, builds the cache server; otherwise returns null.
     */
    private static HttpProxyCacheServer createServer(Context context) {
        // Parameter types of getProxyUrl(String, boolean), used for the reflective method lookup.
        Class[] cs = {String.class, boolean.class};
        try {
            Class c = Class.forName("com.danikula.videocache" + "." + "HttpProxyCacheServer");
            if (c.getMethod("getProxyUrl", cs) != null) {
                // Caches up to 20 MiB in the app cache directory.
                return new HttpProxyCacheServer.Builder(context)
                        .maxCacheSize(20 * 1024 * 1024)
                        .cacheDirectory(context.getCacheDir())
                        .build();
            }
        } catch(Exception e) {}
        return null;
    }

    public String toProxyUrl(String url, boolean allowCachingFlag) {
        final HttpProxyCacheServer s = server;
        return (s != null) ? s.getProxyUrl(url, allowCachingFlag) : url;
    }
}

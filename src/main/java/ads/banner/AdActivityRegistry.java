/*
 * Keeps a process-wide list of ad hosts and a single error listener in static fields, reached
 * through a lazily created singleton. Hosts add and remove themselves with register and
 * unregister. stopAll calls stopAd on every host still in the list, and getErrorListener hands the
 * stored listener to code that reports failures.
 */
package ads.banner;

import java.util.ArrayList;

public class AdActivityRegistry {
    private static ArrayList<AdHost> activities = new ArrayList<AdHost>();
    private static AdErrorCallbacks.ErrorListener errorListener;
    private static AdActivityRegistry instance;

    private AdActivityRegistry() { }

    public static AdActivityRegistry getInstance() {
        if (instance == null) {
            instance = new AdActivityRegistry();
        }
        return instance;
    }

    void setErrorListener(AdErrorCallbacks.ErrorListener errorListener) {
        AdActivityRegistry.errorListener = errorListener;
    }

    public void stopAll() {
        for (AdHost activity : activities) {
            activity.stopAd();
        }
    }

    public AdErrorCallbacks.ErrorListener getErrorListener() {
        return errorListener;
    }

    void register(final AdHost activity) {
        activities.add(activity);
    }

    void unregister(final AdHost activity) {
        activities.remove(activity);
    }
}

/*
 * Plain stand-in for the ad and consent platform's core (Ivory_Java), which is native code with an
 * ad server behind it that can't be had here. Only the members the app calls. It loads no ads:
 * no banner view is ever ready. Events emitted through it reach the listeners registered for them.
 */
package com.torverel.ivorysdk.core;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Ivory_Java {
    public static final Ivory_Java Instance = new Ivory_Java();

    public final AdsModule Ads = new AdsModule();
    public final EventsModule Events = new EventsModule();

    private String mConfig;

    private Ivory_Java() {
    }

    public interface OneTimeListener {
        void invoke(String eventName, String data);
    }

    /** Keeps the app's platform configuration (JSON text). */
    public void LoadConfig(String json) {
        mConfig = json;
    }

    public static final class AdsModule {
        public void Initialize() {
        }

        /** No ad server: no banner is ever loaded. */
        public View GetBannerView(String id) {
            return null;
        }
    }

    public static final class EventsModule {
        private final Map<String, List<OneTimeListener>> mOneTimeListeners = new HashMap<>();

        public synchronized void AddOneTimeListener(String eventName, OneTimeListener listener) {
            List<OneTimeListener> listeners = mOneTimeListeners.get(eventName);
            if (listeners == null) {
                listeners = new ArrayList<>();
                mOneTimeListeners.put(eventName, listeners);
            }
            listeners.add(listener);
        }

        /** Calls, once, each one-time listener of the event. */
        public void Emit(String eventName) {
            List<OneTimeListener> listeners;
            synchronized (this) {
                listeners = mOneTimeListeners.remove(eventName);
            }
            if (listeners != null) {
                for (OneTimeListener listener : listeners) {
                    listener.invoke(eventName, "");
                }
            }
        }
    }
}

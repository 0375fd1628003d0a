/*
 * Plain stand-in for the ad and consent platform's core (Ivory_Java), which is native code with an
 * ad server behind it that can't be had here. Only the members the app calls. It loads no ads:
 * no banner view is ever ready. Events emitted through it reach the listeners registered for them.
 * Consent answers as a user who declined; remote configs answer with the defaults the callers pass.
 */
package com.torverel.ivorysdk.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Ivory_Java {
    public static final Ivory_Java Instance = new Ivory_Java();

    private static final String LOG_TAG = "IvorySDK";

    public final AdsModule Ads = new AdsModule();
    public final EventsModule Events = new EventsModule();
    public final RemoteConfigsModule RemoteConfigs = new RemoteConfigsModule();
    public final ConsentsModule Consents = new ConsentsModule();
    public final UserProfileModule UserProfile = new UserProfileModule();
    public final SURUSModule SURUS = new SURUSModule();
    public final MetricsModule Metrics = new MetricsModule();
    public final AnalyticsModule Analytics = new AnalyticsModule();
    public final NotificationsModule Notifications = new NotificationsModule();
    public final DebugModule Debug = new DebugModule();

    private String mConfig;

    private Ivory_Java() {
        Events.AddSystemEventListener(SystemEvents.PLATFORM_APPLICATION_StartedFromLaunch,
                (eventName, data) -> Metrics.Increment(SystemMetrics.APPLICATION_LaunchCount));
    }

    public interface OneTimeListener {
        void invoke(String eventName, String data);
    }

    public interface EventListener {
        void invoke(String eventName, String data);
    }

    /** Returns true to be removed. */
    public interface RemovableListener {
        boolean invoke(String eventName, String data);
    }

    public static final class SystemEvents {
        public static final String PLATFORM_APPLICATION_StartedFromLaunch = "sys_platform_application_started_from_launch";
        public static final String PLATFORM_APPLICATION_StartedFromBackground = "sys_platform_application_started_from_background";
        public static final String PLATFORM_APPLICATION_WillGainFocus = "sys_platform_application_will_gain_focus";
        public static final String PLATFORM_APPLICATION_GainedFocus = "sys_platform_application_gained_focus";
        public static final String PLATFORM_APPLICATION_WillLoseFocus = "sys_platform_application_will_lose_focus";
        public static final String PLATFORM_APPLICATION_LostFocus = "sys_platform_application_lost_focus";
        public static final String PLATFORM_WINDOW_Created = "sys_platform_window_created";
        public static final String PLATFORM_WINDOW_WillShow = "sys_platform_window_will_show";
        public static final String PLATFORM_WINDOW_Shown = "sys_platform_window_shown";
        public static final String PLATFORM_WINDOW_WillHide = "sys_platform_window_will_hide";
        public static final String PLATFORM_WINDOW_Hidden = "sys_platform_window_hidden";
        public static final String PLATFORM_WINDOW_Destroyed = "sys_platform_window_destroyed";
        public static final String PLATFORM_DEVICE_OrientationWillChange = "sys_platform_device_orientation_will_change";
        public static final String PLATFORM_DEVICE_OrientationChanged = "sys_platform_device_orientation_changed";
        public static final String PLATFORM_URL_Opened = "sys_platform_url_opened";
        public static final String REMOTE_CONFIGS_Initialized = "sys_remote_configs_initialized";
        public static final String REMOTE_CONFIGS_Applied = "sys_remote_configs_applied";
        public static final String NOTIFICATIONS_MESSAGE_Received = "sys_notifications_message_received";
        public static final String DEBUG_RenderDebug = "sys_debug_render_debug";
    }

    public static final class SystemMetrics {
        public static final String APPLICATION_LaunchCount = "sys_application_launch_count";
    }

    public enum ConsentCategory {
        Performance
    }

    public enum ConsentStatus {
        ConsentGiven,
        ConsentDeclined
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
        private final Map<String, List<EventListener>> mListeners = new HashMap<>();
        private final Map<String, List<RemovableListener>> mRemovableListeners = new HashMap<>();

        private static <T> void add(Map<String, List<T>> listeners, String eventName, T listener) {
            List<T> list = listeners.get(eventName);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(eventName, list);
            }
            list.add(listener);
        }

        private static <T> List<T> copy(Map<String, List<T>> listeners, String eventName) {
            List<T> list = listeners.get(eventName);
            return list == null ? new ArrayList<T>() : new ArrayList<>(list);
        }

        public synchronized void AddOneTimeListener(String eventName, OneTimeListener listener) {
            add(mOneTimeListeners, eventName, listener);
        }

        public synchronized void AddSystemEventListener(String eventName, EventListener listener) {
            add(mListeners, eventName, listener);
        }

        public synchronized void SystemAddRemovableListener(String eventName, RemovableListener listener) {
            add(mRemovableListeners, eventName, listener);
        }

        public void Emit(String eventName) {
            SystemEmit(eventName, "");
        }

        public void SystemEmit(String eventName) {
            SystemEmit(eventName, "");
        }

        /** Calls each listener of the event; one-time listeners once, removable ones until they answer true. */
        public void SystemEmit(String eventName, String data) {
            List<OneTimeListener> oneTime;
            List<EventListener> listeners;
            List<RemovableListener> removable;
            synchronized (this) {
                oneTime = mOneTimeListeners.remove(eventName);
                listeners = copy(mListeners, eventName);
                removable = copy(mRemovableListeners, eventName);
            }
            if (oneTime != null) {
                for (OneTimeListener listener : oneTime) {
                    listener.invoke(eventName, data);
                }
            }
            for (EventListener listener : listeners) {
                listener.invoke(eventName, data);
            }
            for (RemovableListener listener : removable) {
                if (listener.invoke(eventName, data)) {
                    synchronized (this) {
                        mRemovableListeners.get(eventName).remove(listener);
                    }
                }
            }
        }
    }

    /** No remote config server here: every value is the default its caller passes. */
    public final class RemoteConfigsModule {
        public void Initialize() {
            Events.SystemEmit(SystemEvents.REMOTE_CONFIGS_Initialized);
        }

        /** Nothing to download: the values stay at their defaults, which are what gets applied. */
        public void DownloadAndApplyRemoteConfig() {
            Events.SystemEmit(SystemEvents.REMOTE_CONFIGS_Applied);
        }

        public boolean GetBooleanValue(String key, boolean defaultValue) {
            return defaultValue;
        }

        public long GetLongValue(String key, long defaultValue) {
            return defaultValue;
        }

        public String GetStringValue(String key) {
            return "";
        }
    }

    /** The user declined every consent category. */
    public static final class ConsentsModule {
        public ConsentStatus GetUserConsentStatus(ConsentCategory category) {
            return ConsentStatus.ConsentDeclined;
        }

        /** A script that tells a web page the user's status for each consent category. */
        public String GetConsentJSForWebView() {
            Map<String, String> consents = new HashMap<>();
            for (ConsentCategory category : ConsentCategory.values()) {
                consents.put(category.name(), GetUserConsentStatus(category).name());
            }
            return "window.ivoryConsents = " + new JSONObject(consents) + ";";
        }
    }

    public static final class ConsentHelper {
        public static String GetPrivacyCenterText() {
            return "Privacy Center";
        }

        /** The privacy policy address the app declares as its string resource privacy_policy_url; "" until the platform knows the app. */
        public static String GetPrivacyPolicyURL() {
            Application application = PlatformHelper.Instance.GetApplication();
            int id = application == null ? 0 : application.getResources().getIdentifier("privacy_policy_url", "string", application.getPackageName());
            return id == 0 ? "" : application.getString(id);
        }

        /** Opens the privacy policy in the browser. */
        public static void ShowPrivacyPolicyWebView() {
            String url = GetPrivacyPolicyURL();
            if (!url.isEmpty()) {
                PlatformHelper.Instance.OpenURL(url);
            }
        }
    }

    /** The platform's own preferences; null until its init provider has given it the application. */
    private static SharedPreferences Preferences() {
        Application application = PlatformHelper.Instance.GetApplication();
        return application == null ? null : application.getSharedPreferences("ivory", Context.MODE_PRIVATE);
    }

    /** The user's profile, kept in the platform's preferences. */
    public static final class UserProfileModule {
        private String mUserId;

        public synchronized String GetUserId() {
            SharedPreferences preferences = Preferences();
            if (mUserId == null && preferences != null) {
                mUserId = preferences.getString("user_id", null);
            }
            if (mUserId == null) {
                mUserId = UUID.randomUUID().toString();
                if (preferences != null) {
                    preferences.edit().putString("user_id", mUserId).apply();
                }
            }
            return mUserId;
        }

        public void SetUserEmail(String email) {
            SharedPreferences preferences = Preferences();
            if (preferences != null) {
                preferences.edit().putString("user_email", email).apply();
            }
        }

        public void SetUserEmailConsent(boolean consent) {
            SharedPreferences preferences = Preferences();
            if (preferences != null) {
                preferences.edit().putBoolean("user_email_consent", consent).apply();
            }
        }
    }

    /** No user service to send the profile to. */
    public static final class SURUSModule {
        public void RefreshUserInformation() {
        }
    }

    /** Counters kept in the platform's preferences; the launch count follows the platform's launch event. */
    public static final class MetricsModule {
        public long GetValueLong(String metric) {
            SharedPreferences preferences = Preferences();
            return preferences == null ? 0 : preferences.getLong(metric, 0);
        }

        void Increment(String metric) {
            SharedPreferences preferences = Preferences();
            if (preferences != null) {
                preferences.edit().putLong(metric, GetValueLong(metric) + 1).apply();
            }
        }
    }

    /** No analytics backend. */
    public static final class AnalyticsModule {
        public void Initialize() {
        }
    }

    /** Analytics events go to the log. */
    public static final class AnalyticsHelper {
        public static void LogEvent(String name) {
            Log.i(LOG_TAG, "event " + name);
        }

        public static void LogEvent(String name, Bundle parameters) {
            Log.i(LOG_TAG, "event " + name + " " + parameters);
        }
    }

    /** No push service: no message is ever received. */
    public static final class NotificationsModule {
        public void Initialize() {
        }
    }

    /** No debug overlay is drawn, so none of its buttons is ever pressed. */
    public static final class DebugModule {
        public boolean ImGuiButton(String label) {
            return false;
        }
    }
}

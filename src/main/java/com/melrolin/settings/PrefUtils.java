/*
 * Keeps the app's user settings, feature flags and prompt counters in one SharedPreferences store
 * obtained through App.getSharedPreferences, with a static getter and setter pair for most keys.
 * Every write goes through edit(), one put call and apply(), which updates the in-memory values at
 * once and saves to disk in the background, so a read made right after a write already sees the
 * new value. Each getter that reads a key passes its own default, which is returned when the key
 * was never stored. Two methods read, change and write back a value in a single call. getAppTheme
 * and getRefreshInterval turn stored strings into a style resource or an interval enum.
 */
package com.melrolin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrolin.App;
import com.melrolin.Automatics;
import com.melrolin.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrefUtils {

    /**
     * Stored data is found by these key strings, not by the constant names. Changing a string
     * leaves values saved under the old one unread, and the getter then falls back to its default.
     * Some names differ from their strings: for example, KEY_OWNED_PURCHASES_PRODUCTS_IDS is
     * stored as "KEY_OWNED_PURCHASES".
     */
    private static final String KEY_DOWNLOADS_TOP = "downloads_top";
    private static final String KEY_REMOTE_ACT_AS_FORWARD_REWIND = "act_as_fwd_rwd";
    private static final String KEY_SHORT_TIME_SINCE = "short_time_since";
    private static final String KEY_DELETE_WHEN_LISTENED = "delete_when_listened";
    private static final String KEY_CONTINUOUS_PLAY = "continuous_play";
    /**
     * Saved under "resume_after_noisy", but read and written through setResumeAfterPlugin and
     * getResumeAfterPlugin.
     */
    private static final String KEY_RESUME_AFTER_NOISY = "resume_after_noisy";
    private static final String KEY_MISBEHAVE_FOCUS = "misbehave_focus";

    private static final String KEY_NOTIFICATIONS = "notifications";
    /**
     * Both skip amounts are kept as strings rather than ints and are parsed again on every read,
     * so the stored text must stay a valid decimal int.
     */
    private static final String KEY_RWD_SKIP_AMOUNT = "rwd_skip_amount";
    private static final String KEY_FWD_SKIP_AMOUNT = "fwd_skip_amount";

    /**
     * Also kept as a string and parsed to a long by getSleepTriggerTime.
     */
    private static final String KEY_SLEEP_TRIGGER_TIME = "sleep";
    private static final String KEY_SPACE_LEFT = "space_left";
    private static final String KEY_DISABLE_PERIPHERALS = "disable_peripherals";
    private static final String KEY_REFRESH_ON_LAUNCH = "refresh_on_launch";
    private static final String KEY_SHOW_NAVIGATION_TABS = "show_navigation_tabs";
    private static final String KEY_SHOW_PLAYER = "show_player";
    private static final String KEY_AUTO_REFRESH = "auto_refresh";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String KEY_REQUIRE_WIFI_AUTO = "require_wifi_auto";
    private static final String KEY_REQUIRE_BATTERY_AUTO = "require_battery_auto";
    private static final String KEY_REQUIRE_POWER_AUTO = "require_power_auto";
    private static final String KEY_REQUIRE_WIFI_ALWAYS = "require_wifi_always";
    private static final String KEY_CLASSIC_MODE = "classic_mode";
    private static final String KEY_LOCALE_LANG = "locale_lang";
    private static final String KEY_BASE_DIR_FOR_DOWNLOADS = "basedir";
    private static final String KEY_PLAYLIST_STREAMS = "playlist_streams";
    /**
     * Holds whatever int the caller passed to setFeedsBlacklistHashcode; this class never computes
     * the hash itself.
     */
    private static final String KEY_FEEDS_BLACKLIST_HASH_CODE = "KEY_FEEDS_BLACKLIST_HASH_CODE";
    private static final String KEY_NEXT_NOTIFICATION_PERMISSION_REQUEST_APP_SESSION = "KEY_NEXT_NOTIFICATION_PERMISSION_REQUEST_APP_SESSION";
    private static final String KEY_BLACKLISTED_FEEDS_TO_BE_REMOVED = "KEY_BLACKLISTED_FEEDS_TO_BE_REMOVED";
    private static final String KEY_PASSED_ONBOARDING = "KEY_PASSED_ONBOARDING";
    private static final String KEY_IS_PREMIUM_USER = "KEY_IS_PREMIUM_USER";
    private static final String KEY_USER_COUNTRY = "KEY_USER_COUNTRY";
    private static final String KEY_OWNED_PURCHASES_PRODUCTS_IDS = "KEY_OWNED_PURCHASES";
    private static final String KEY_PERMANENTLY_DENIED_PERMISSIONS = "KEY_PERMANENTLY_DENIED_PERMISSIONS";
    private static final String KEY_APP_LAUNCHES_COUNT = "KEY_APP_LAUNCHES_COUNT";
    private static final String KEY_APP_THEME = "KEY_APP_THEME";
    private static final String KEY_FLAG_UPGRADE_SCREEN_CLOSED = "KEY_FLAG_UPGRADE_SCREEN_CLOSED";
    private static final String KEY_UPGRADE_SCREEN_DISPLAY_COUNT = "KEY_UPGRADE_SCREEN_DISPLAY_COUNT";
    private static final String KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_COUNT = "KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_COUNT";
    private static final String KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_TIMESTAMP = "KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_TIMESTAMP";
    private static final String KEY_DOWNLOADS_COUNT_SINCE_APP_INSTALL = "KEY_DOWNLOADS_COUNT_SINCE_APP_INSTALL";
    private static final String KEY_RATE_PROMPT_DISPLAY_TIMESTAMP = "KEY_RATE_PROMPT_DISPLAY_TIMESTAMP";
    /**
     * The stored string is "KEY_APP_RATED", so that is the entry a maintainer will find on disk
     * for this flag.
     */
    private static final String KEY_RATE_APP_CONFIRMED_IN_PRE_PROMPT = "KEY_APP_RATED";
    private static final String KEY_RATE_PROMPT_SUBSCRIBED_TO_SERIES_DISPLAY_COUNT = "KEY_RATE_PROMPT_SUBSCRIBED_TO_SERIES_DISPLAY_COUNT";
    private static final String KEY_PREMIUM_SUBSCRIPTION_MONTHLY_PRICE_TEXT = "KEY_PREMIUM_SUBSCRIPTION_MONTHLY_PRICE_TEXT";
    private static final String KEY_PREMIUM_SUBSCRIPTION_YEARLY_PRICE_TEXT = "KEY_PREMIUM_SUBSCRIPTION_YEARLY_PRICE_TEXT";
    private static final String KEY_FEATURED_PODCASTS_AUTO_SHOW_AFTER_TIMESTAMP = "KEY_FEATURED_PODCASTS_AUTO_SHOW_AFTER_TIMESTAMP";
    private static final String KEY_RATE_PROMPT_PLAYBACK_STARTED_DISPLAY_COUNT = "KEY_RATE_PROMPT_PLAYBACK_STARTED_DISPLAY_COUNT";
    private static final String KEY_RATE_PROMPT_ADD_TO_STREAM_PLAYLIST_DISPLAY_COUNT = "KEY_RATE_PROMPT_ADD_TO_STREAM_PLAYLIST_DISPLAY_COUNT";
    private static final String KEY_IS_MELROLIN_PRO_INSTALLED = "KEY_IS_MELROLIN_PRO_INSTALLED";
    private static final String KEY_RATE_PROMPT_EPISODE_DOWNLOADED_DISPLAY_COUNT = "KEY_RATE_PROMPT_EPISODE_DOWNLOADED_DISPLAY_COUNT";
    /**
     * Unlike the other keys this one is public, and the class offers only a getter for it, so any
     * code that writes the value has to use the key directly.
     */
    public static final String KEY_LAST_APP_CRASH_TIMESTAMP = "KEY_LAST_APP_CRASH_TIMESTAMP";

    /**
     * setAppTheme is expected to store one of these strings, and getAppTheme switches on them.
     * They are compile-time String constants, which is what lets them serve as case labels, and an
     * inner class may declare them. DEFAULT has no case of its own, so it maps to the base style.
     * Adding a theme needs a constant here, a case in getAppTheme and both style resources.
     */
    public class Theme {
        public static final String DEFAULT = "classic";
        public static final String FORMAL = "formal";
        public static final String BEACH = "beach";
        public static final String LUNAR = "lunar";
        public static final String GRAPHITE = "graphite";
        public static final String CLASSIC_LIGHT = "classic_light";
        public static final String MINT = "mint";
        public static final String EMPIRE = "empire";
        public static final String PODCAST_AND_WINE = "podcast_and_wine";
    }

    /**
     * Every accessor except getSound gets the store here. getSound asks PreferenceManager for the
     * default preferences instead.
     */
    private static SharedPreferences getSharedPreferences(@NonNull Context context) {
        return App.getSharedPreferences(context);
    }

    /**
     * Defaults to false when the flag was never set.
     */
    public static boolean getDownloadsTop(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_DOWNLOADS_TOP, false);
    }

    public static void setDownloadsTop(@NonNull Context context, boolean downloadsTop) {
        getSharedPreferences(context).edit().putBoolean(KEY_DOWNLOADS_TOP, downloadsTop).apply();
    }

    public static void setActAsFwdRew(@NonNull Context context, boolean actAsFwdRew) {
        getSharedPreferences(context).edit().putBoolean(KEY_REMOTE_ACT_AS_FORWARD_REWIND, actAsFwdRew).apply();
    }

    public static boolean actAsFwdRew(@NonNull Context context) {
        // Defaults to true, so the behaviour is on until the user turns it off.
        return getSharedPreferences(context).getBoolean(KEY_REMOTE_ACT_AS_FORWARD_REWIND, true);
    }

    public static void setDeleteWhenListened(@NonNull Context context, boolean deleteWhenListened) {
        getSharedPreferences(context).edit().putBoolean(KEY_DELETE_WHEN_LISTENED, deleteWhenListened).apply();
    }

    public static boolean getDeleteWhenListened(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_DELETE_WHEN_LISTENED, false);
    }

    public static void setContinuousPlay(@NonNull Context context, boolean continuousPlay) {
        getSharedPreferences(context).edit().putBoolean(KEY_CONTINUOUS_PLAY, continuousPlay).apply();
    }

    public static boolean getContinuousPlay(@NonNull Context context) {
        // Continuous play is on by default.
        return getSharedPreferences(context).getBoolean(KEY_CONTINUOUS_PLAY, true);
    }

    public static void setResumeAfterPlugin(@NonNull Context context, boolean resumePlaybackAfterPluggingIn) {
        getSharedPreferences(context).edit().putBoolean(KEY_RESUME_AFTER_NOISY, resumePlaybackAfterPluggingIn).apply();
    }

    public static boolean getResumeAfterPlugin(@NonNull Context context) {
        // Off by default; the stored key is "resume_after_noisy".
        return getSharedPreferences(context).getBoolean(KEY_RESUME_AFTER_NOISY, false);
    }

    public static void setAudioFocusMisbehave(@NonNull Context context, boolean audioFocusMisbehave) {
        getSharedPreferences(context).edit().putBoolean(KEY_MISBEHAVE_FOCUS, audioFocusMisbehave).apply();
    }

    public static boolean getAudioFocusMisbehave(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_MISBEHAVE_FOCUS, false);
    }

    /**
     * Notifications default to off in getNotifications until this is called with true.
     */
    public static void setNotifications(@NonNull Context context, boolean shouldShow) {

        getSharedPreferences(context).edit().putBoolean(KEY_NOTIFICATIONS, shouldShow).apply();
    }

    public static boolean getNotifications(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_NOTIFICATIONS, false);
    }

    public static void setRwdSkipAmount(@NonNull Context context, String amount) {
        getSharedPreferences(context).edit().putString(KEY_RWD_SKIP_AMOUNT, amount).apply();
    }

    /**
     * Parses the stored string on each call; with nothing stored, the default "10000" gives 10000.
     * A stored value that is not a decimal int, such as "" or "10s", makes Integer.parseInt throw
     * NumberFormatException. setRwdSkipAmount must therefore be given digit strings only.
     */
    public static int getRwdSkipAmount(@NonNull Context context) {
        return Integer.parseInt(getSharedPreferences(context).getString(KEY_RWD_SKIP_AMOUNT, "10000"));
    }

    public static void setFwdSkipAmount(@NonNull Context context, String amount) {
        getSharedPreferences(context).edit().putString(KEY_FWD_SKIP_AMOUNT, amount).apply();
    }

    /**
     * Works like getRwdSkipAmount but defaults to "30000", which parses to 30000. Non-numeric
     * stored text throws NumberFormatException in the same way.
     */
    public static int getFwdSkipAmount(@NonNull Context context) {
        return Integer.parseInt(getSharedPreferences(context).getString(KEY_FWD_SKIP_AMOUNT, "30000"));
    }

    public static void setSleepTriggerTime(@NonNull Context context, String time) {
        getSharedPreferences(context).edit().putString(KEY_SLEEP_TRIGGER_TIME, time).apply();
    }

    /**
     * Long.parseLong on the stored string; with nothing stored, "0" gives 0. Non-numeric text
     * throws NumberFormatException.
     */
    public static long getSleepTriggerTime(@NonNull Context context) {
        return Long.parseLong(getSharedPreferences(context).getString(KEY_SLEEP_TRIGGER_TIME, "0"));
    }

    public static void setShowSpaceLeft(@NonNull Context context, boolean spaceLeft) {
        getSharedPreferences(context).edit().putBoolean(KEY_SPACE_LEFT, spaceLeft).apply();
    }

    public static boolean getShowSpaceLeft(@NonNull Context context) {
        // Defaults to true.
        return getSharedPreferences(context).getBoolean(KEY_SPACE_LEFT, true);
    }

    public static void setDisablePeripherals(@NonNull Context context, boolean disablePeripherals) {
        getSharedPreferences(context).edit().putBoolean(KEY_DISABLE_PERIPHERALS, disablePeripherals).apply();
    }

    public static boolean getDisablePeripherals(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_DISABLE_PERIPHERALS, false);
    }

    public static void setRefreshOnLaunch(@NonNull Context context, boolean refreshOnLaunch) {
        getSharedPreferences(context).edit().putBoolean(KEY_REFRESH_ON_LAUNCH, refreshOnLaunch).apply();
    }

    public static boolean getRefreshOnLaunch(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_REFRESH_ON_LAUNCH, false);
    }

    /**
     * The classicList argument is stored as the navigation-tabs flag, and showNavigationTabs reads
     * it back with a default of true.
     */
    public static void setShowNavigationTabs(@NonNull Context context, boolean classicList) {
        getSharedPreferences(context).edit().putBoolean(KEY_SHOW_NAVIGATION_TABS, classicList).apply();
    }

    public static boolean showNavigationTabs(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_SHOW_NAVIGATION_TABS, true);
    }

    /**
     * Stores the interval string without checking it. getRefreshInterval recognises only "1hr",
     * "2hr", "8hr" and "nightly", so any other text behaves as never.
     */
    public static void setRefreshInterval(@NonNull Context context, String interval) {
        getSharedPreferences(context).edit().putString(KEY_AUTO_REFRESH, interval).apply();
    }

    /**
     * theme should be one of the Theme constants. Any other string is saved as-is but resolves to
     * the base style in getAppTheme.
     */
    public static void setAppTheme(@NonNull Context context, @NonNull String theme) {
        getSharedPreferences(context).edit().putString(KEY_APP_THEME, theme).apply();
    }

    // transparent selects the dialog-activity variant of the theme
    public static int getAppTheme(@NonNull Context context, boolean transparent) {
        // With no theme stored this is "classic", which no case matches. The default is non-null,
        // and putString with null removes the key, so the switch never receives null, which would
        // throw.
        String theme = getSharedPreferences(context).getString(KEY_APP_THEME, Theme.DEFAULT);
        // Starting from the base style means DEFAULT, and any unrecognised string such as "sepia",
        // pass through the switch and keep this value.
        int style = transparent
                ? R.style.Theme_Melrolin_Base_DialogActivityStyle
                : R.style.Theme_Melrolin_Base;
        // Each case picks the dialog-activity style when transparent is true. For example, "lunar"
        // with transparent false yields R.style.Theme_Melrolin_Lunar, and with true yields
        // R.style.Theme_Melrolin_Lunar_DialogActivityStyle.
        switch (theme) {
            case Theme.FORMAL:
                style = transparent
                        ? R.style.Theme_Melrolin_Formal_DialogActivityStyle
                        : R.style.Theme_Melrolin_Formal;
                break;
            case Theme.BEACH:
                style = transparent
                        ? R.style.Theme_Melrolin_Beach_DialogActivityStyle
                        : R.style.Theme_Melrolin_Beach;
                break;
            case Theme.LUNAR:
                style = transparent
                        ? R.style.Theme_Melrolin_Lunar_DialogActivityStyle
                        : R.style.Theme_Melrolin_Lunar;
                break;
            case Theme.GRAPHITE:
                style = transparent
                        ? R.style.Theme_Melrolin_Graphite_DialogActivityStyle
                        : R.style.Theme_Melrolin_Graphite;
                break;
            case Theme.CLASSIC_LIGHT:
                style = transparent
                        ? R.style.Theme_Melrolin_ClassicLight_DialogActivityStyle
                        : R.style.Theme_Melrolin_ClassicLight;
                break;
            case Theme.MINT:
                style = transparent
                        ? R.style.Theme_Melrolin_Mint_DialogActivityStyle
                        : R.style.Theme_Melrolin_Mint;
                break;
            case Theme.EMPIRE:
                style = transparent
                        ? R.style.Theme_Melrolin_Empire_DialogActivityStyle
                        : R.style.Theme_Melrolin_Empire;
                break;
            case Theme.PODCAST_AND_WINE:
                style = transparent
                        ? R.style.Theme_Melrolin_PodcastAndWine_DialogActivityStyle
                        : R.style.Theme_Melrolin_PodcastAndWine;
                break;
        }
        return style;
    }

    /**
     * Maps the stored text to an enum by exact, case-sensitive comparison: "2hr" gives twohour,
     * while "2HR" or "3hr" give never.
     */
    public static Automatics.interval getRefreshInterval(@NonNull Context context) {
        String interval = getRefreshIntervalAsString(context);
        // Calling equals on the literal keeps each check from throwing even if interval were null.
        if ("1hr".equals(interval)) {
            return Automatics.interval.onehour;
        }
        if ("2hr".equals(interval)) {
            return Automatics.interval.twohour;
        }
        if ("8hr".equals(interval)) {
            return Automatics.interval.eighthour;
        }
        if ("nightly".equals(interval)) {
            return Automatics.interval.nightly;
        }
        // Reached for the default "never" and for any string not matched above.
        return Automatics.interval.never;
    }

    public static String getRefreshIntervalAsString(@NonNull Context context) {
        // Returns the raw stored text, or "never" when nothing was set, without any mapping.
        return getSharedPreferences(context).getString(KEY_AUTO_REFRESH, "never");
    }

    public static void setAutoDownload(@NonNull Context context, boolean autoDownload) {
        getSharedPreferences(context).edit().putBoolean(KEY_AUTO_DOWNLOAD, autoDownload).apply();
    }

    public static boolean getAutoDownload(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_AUTO_DOWNLOAD, false);
    }

    public static void setRequireWifiAuto(@NonNull Context context, boolean requireUnmetered) {
        getSharedPreferences(context).edit().putBoolean(KEY_REQUIRE_WIFI_AUTO, requireUnmetered).apply();
    }

    public static boolean getRequireWifiAuto(@NonNull Context context) {
        // Auto-download requires Wi-Fi by default.
        return getSharedPreferences(context).getBoolean(KEY_REQUIRE_WIFI_AUTO, true);
    }

    public static void setRequireBatteryAuto(@NonNull Context context, boolean requireBattery) {
        getSharedPreferences(context).edit().putBoolean(KEY_REQUIRE_BATTERY_AUTO, requireBattery).apply();
    }

    public static boolean getRequireBatteryAuto(@NonNull Context context) {
        // The battery requirement defaults to true, while the power requirement below defaults to
        // false.
        return getSharedPreferences(context).getBoolean(KEY_REQUIRE_BATTERY_AUTO, true);
    }

    public static void setRequirePowerAuto(@NonNull Context context, boolean requireCharge) {
        getSharedPreferences(context).edit().putBoolean(KEY_REQUIRE_POWER_AUTO, requireCharge).apply();
    }

    public static boolean getRequirePowerAuto(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_REQUIRE_POWER_AUTO, false);
    }

    /**
     * Uses an editor variable, but performs the same single put and apply as the other setters.
     */
    public static void setClassicMode(@NonNull Context context, boolean enabled) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(KEY_CLASSIC_MODE, enabled);
        editor.apply();
    }

    /**
     * Returns Long.MAX_VALUE without reading context or the store, so a check such as size <=
     * getDownloadLimit(context) holds for every long size.
     */
    @Deprecated
    public static long getDownloadLimit(Context context) {
        return Long.MAX_VALUE;
    }

    public static boolean getClassicMode(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_CLASSIC_MODE, false);
    }

    public static void setRequireWifiAlways(@NonNull Context context, boolean requireUnmetered) {
        getSharedPreferences(context).edit().putBoolean(KEY_REQUIRE_WIFI_ALWAYS, requireUnmetered).apply();
    }

    public static boolean getRequireWifiAlways(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_REQUIRE_WIFI_ALWAYS, false);
    }

    public static Uri getSound(Context context) {
        // Reads the "sound" key from PreferenceManager's default preferences rather than from
        // getSharedPreferences, and no setter in this class writes that key.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uri = prefs.getString("sound", "content://settings/system/notification_sound");
        Uri sound;
        // If parsing throws, the method falls back to the same system notification sound URI used
        // as the default, so callers always get a Uri back.
        try {
            sound = Uri.parse(uri);
        } catch (Exception e) {
            sound = Uri.parse("content://settings/system/notification_sound");
        }
        return sound;
    }

    public static void
    setBaseDirForDownloads(@NonNull Context context, String dir) {
        getSharedPreferences(context).edit().putString(KEY_BASE_DIR_FOR_DOWNLOADS, dir).apply();
    }

    public static String
    getBaseDirForDownloads(@NonNull Context context) {
        // Returns null when no directory was stored, so callers must handle null before building
        // paths from it.
        return getSharedPreferences(context).getString(KEY_BASE_DIR_FOR_DOWNLOADS, null);
    }

    public static void setAppLanguage(@NonNull Context context, String lang) {
        getSharedPreferences(context).edit().putString(KEY_LOCALE_LANG, lang).apply();
    }

    public static String getAppLanguage(@NonNull Context context) {
        // Falls back to "en" when no language was saved.
        return getSharedPreferences(context).getString(KEY_LOCALE_LANG, "en");
    }

    public static void setAlwaysShowPlayerInPlaylist(@NonNull Context context, boolean sp) {
        getSharedPreferences(context).edit().putBoolean(KEY_SHOW_PLAYER, sp).apply();
    }

    public static boolean alwaysShowPlayerInPlaylist(@NonNull Context context) {
        // Defaults to true.
        return getSharedPreferences(context).getBoolean(KEY_SHOW_PLAYER, true);
    }

    public static void setShortTimeSince(@NonNull Context context, boolean shortTimes) {
        getSharedPreferences(context).edit().putBoolean(KEY_SHORT_TIME_SINCE, shortTimes).apply();
    }

    public static boolean shortTimeSince(@NonNull Context context) {
        // Short time-since text is on by default.
        return getSharedPreferences(context).getBoolean(KEY_SHORT_TIME_SINCE, true);
    }

    public static boolean playlistStreamsEnabled(@NonNull Context context) {
        // Playlist streams are off by default.
        return getSharedPreferences(context).getBoolean(KEY_PLAYLIST_STREAMS, false);
    }

    public static void setPlaylistStreamsEnabled(@NonNull Context context, boolean playlistStreams) {
        getSharedPreferences(context).edit().putBoolean(KEY_PLAYLIST_STREAMS, playlistStreams).apply();
    }

    public static void setFeedsBlacklistHashcode(@NonNull Context context, int hashcode) {
        getSharedPreferences(context).edit().putInt(KEY_FEEDS_BLACKLIST_HASH_CODE, hashcode).apply();
    }

    public static int getFeedsBlacklistHashcode(@NonNull Context context) {
        // Returns -1 when nothing was stored. A caller comparing a fresh hash against it sees a
        // mismatch on first use, unless that hash is itself -1.
        return getSharedPreferences(context).getInt(KEY_FEEDS_BLACKLIST_HASH_CODE, -1);
    }

    public static long getNextNotificationPermissionRequestAppSession(@NonNull Context context) {
        // Returns 0 when nothing was stored.
        return getSharedPreferences(context).getLong(KEY_NEXT_NOTIFICATION_PERMISSION_REQUEST_APP_SESSION, 0);
    }

    public static void setNextNotificationPermissionRequestAppSession(@NonNull Context context, long appSession) {
        getSharedPreferences(context).edit().putLong(KEY_NEXT_NOTIFICATION_PERMISSION_REQUEST_APP_SESSION, appSession).apply();
    }

    public static Set<String> getBlacklistedFeedsToBeRemoved(@NonNull Context context) {
        // Returns null, not an empty set, when nothing was stored. The returned set belongs to
        // SharedPreferences and must not be changed in place, so copy it before adding to it, as
        // addPermanentlyDeniedPermission does.
        return getSharedPreferences(context).getStringSet(KEY_BLACKLISTED_FEEDS_TO_BE_REMOVED, null);
    }

    public static void setBlacklistedFeedsToBeRemoved(@NonNull Context context, Set<String> feedsUrls) {
        // Passing null removes the key, after which the getter returns null again.
        getSharedPreferences(context).edit().putStringSet(KEY_BLACKLISTED_FEEDS_TO_BE_REMOVED, feedsUrls).apply();
    }

    public static boolean isPassedOnboarding(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_PASSED_ONBOARDING, false);
    }

    public static void setPassedOnboarding(@NonNull Context context, boolean passedOnboarding) {
        getSharedPreferences(context).edit().putBoolean(KEY_PASSED_ONBOARDING, passedOnboarding).apply();
    }

    public static boolean isPremiumUser(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_IS_PREMIUM_USER, false);
    }

    public static void setIsPremiumUser(@NonNull Context context, boolean isPremiumUser) {
        getSharedPreferences(context).edit().putBoolean(KEY_IS_PREMIUM_USER, isPremiumUser).apply();
    }

    /**
     * Merges the given permission names into the stored set, and duplicates collapse in the
     * HashSet. With {CAMERA} stored and [CAMERA, RECORD_AUDIO] passed, the result is {CAMERA,
     * RECORD_AUDIO}. The read and the write are separate steps, so calls are expected not to
     * overlap across threads, since each would start from the same old set.
     */
    public static void addPermanentlyDeniedPermission(@NonNull Context context, @NonNull List<String> permissions) {
        Set<String> permissionsSet = getPermanentlyDeniedPermissions(context);
        if (permissionsSet == null) {
            permissionsSet = new HashSet<>();
        }
        // Copies the set before changing it. The instance returned by getStringSet must not be
        // modified, and putting back that same instance may not be detected as a change, so the
        // new entries could fail to persist.
        permissionsSet = new HashSet<>(permissionsSet);
        permissionsSet.addAll(permissions);
        setPermanentlyDeniedPermissions(context, permissionsSet);
    }

    public static Set<String> getPermanentlyDeniedPermissions(@NonNull Context context) {
        return getSharedPreferences(context).getStringSet(KEY_PERMANENTLY_DENIED_PERMISSIONS, null);
    }

    /**
     * A null set removes the key, so getPermanentlyDeniedPermissions then returns null.
     */
    public static void setPermanentlyDeniedPermissions(@NonNull Context context, @Nullable Set<String> permissions) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putStringSet(KEY_PERMANENTLY_DENIED_PERMISSIONS, permissions);
        editor.apply();
    }

    public static void setAppLaunchesCount(@NonNull Context context, int launchesCount) {
        getSharedPreferences(context).edit().putInt(KEY_APP_LAUNCHES_COUNT, launchesCount).apply();
    }

    public static int getAppLaunchesCount(@NonNull Context context) {
        // Returns 0 until a count is first stored; the caller supplies the new count, since this
        // class does not increment it.
        return getSharedPreferences(context).getInt(KEY_APP_LAUNCHES_COUNT, 0);
    }

    public static void setOwnedPurchases(@NonNull Context context, @Nullable Set<String> purchases) {
        // A null set removes the key.
        getSharedPreferences(context).edit().putStringSet(KEY_OWNED_PURCHASES_PRODUCTS_IDS, purchases).apply();
    }

    @Nullable
    public static Set<String> getOwnedPurchases(@NonNull Context context) {
        // Returns null when no purchases were ever stored.
        return getSharedPreferences(context).getStringSet(KEY_OWNED_PURCHASES_PRODUCTS_IDS, null);
    }

    @Nullable
    public static List<String> getOwnedPurchasesAsList(@NonNull Context context) {
        Set<String> ownedPurchases = getOwnedPurchases(context);
        // A missing key and an empty stored set both give null, so callers never receive an empty
        // list. The list follows the set's iteration order, which is not defined.
        if (ownedPurchases == null || ownedPurchases.isEmpty()) {
            return null;
        }
        return new ArrayList<>(ownedPurchases);
    }

    public static void setFlagUpgradeScreenClosed(@NonNull Context context, boolean flag) {
        getSharedPreferences(context).edit().putBoolean(KEY_FLAG_UPGRADE_SCREEN_CLOSED, flag).apply();
    }

    public static boolean getFlagUpgradeScreenClosed(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(KEY_FLAG_UPGRADE_SCREEN_CLOSED, false);
    }

    public static void setUserCountry(@NonNull Context context, @Nullable String country) {
        getSharedPreferences(context).edit().putString(KEY_USER_COUNTRY, country).apply();
    }

    @Nullable
    public static String getUserCountry(@NonNull Context context) {
        return getSharedPreferences(context).getString(KEY_USER_COUNTRY, null);
    }

    public static long getUpgradeScreenDisplayCount(@NonNull Context context) {
        // Stored as a long, unlike the int counters below.
        return getSharedPreferences(context).getLong(KEY_UPGRADE_SCREEN_DISPLAY_COUNT, 0);
    }

    public static void increaseUpgradeScreenDisplayCount(@NonNull Context context) {
        // Reads the current count and writes count + 1 in one expression, so 2 becomes 3. Because
        // apply updates memory at once, the next call already sees 3 before the disk write
        // finishes. Overlapping calls on different threads could both read 2.
        getSharedPreferences(context).edit().putLong(KEY_UPGRADE_SCREEN_DISPLAY_COUNT, getUpgradeScreenDisplayCount(context) + 1).apply();
    }

    public static int getPremiumPromoAfterAppOpenDisplayCount(@NonNull Context context) {
        // Returns 0 until a count is stored; callers set the new value themselves.
        return getSharedPreferences(context).getInt(KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_COUNT, 0);
    }

    public static void setPremiumPromoAfterAppOpenDisplayCount(@NonNull Context context, int count) {
        getSharedPreferences(context).edit().putInt(KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_COUNT, count).apply();
    }

    public static long getPremiumPromoAfterAppOpenDisplayTimestamp(@NonNull Context context) {
        // Returns 0 when no timestamp was stored.
        return getSharedPreferences(context).getLong(KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_TIMESTAMP, 0);
    }

    public static void setPremiumPromoAfterAppOpenDisplayTimestamp(@NonNull Context context, long timestamp) {
        getSharedPreferences(context).edit().putLong(KEY_PREMIUM_PROMO_AFTER_APP_OPEN_DISPLAY_TIMESTAMP, timestamp).apply();
    }

    public static int getDownloadsCountSinceAppInstall(@NonNull Context context) {
        // Returns 0 until set; setDownloadsCountSinceAppInstall takes the full new count rather
        // than a delta.
        return getSharedPreferences(context).getInt(KEY_DOWNLOADS_COUNT_SINCE_APP_INSTALL, 0);
    }

    public static void setDownloadsCountSinceAppInstall(@NonNull Context context, int downloadsCount) {
        getSharedPreferences(context).edit().putInt(KEY_DOWNLOADS_COUNT_SINCE_APP_INSTALL, downloadsCount).apply();
    }

    public static long getRatePromptDisplayTimestamp(@NonNull Context context) {
        // Returns 0 when the rate prompt timestamp was never recorded.
        return getSharedPreferences(context).getLong(KEY_RATE_PROMPT_DISPLAY_TIMESTAMP, 0);
    }

    public static void setRatePromptDisplayTimestamp(@NonNull Context context, long timestamp) {
        getSharedPreferences(context).edit().putLong(KEY_RATE_PROMPT_DISPLAY_TIMESTAMP, timestamp).apply();
    }

    public static boolean isRateAppConfirmedInPrePrompt(@NonNull Context context) {
        // Reads the value stored under "KEY_APP_RATED" and defaults to false.
        return getSharedPreferences(context).getBoolean(KEY_RATE_APP_CONFIRMED_IN_PRE_PROMPT, false);
    }

    public static void setRateAppConfirmedInPrePrompt(@NonNull Context context, boolean isRateAppConfirmedInPrePrompt) {
        getSharedPreferences(context).edit().putBoolean(KEY_RATE_APP_CONFIRMED_IN_PRE_PROMPT, isRateAppConfirmedInPrePrompt).apply();
    }

    public static int getRatePromptSubscribedToSeriesDisplayCount(@NonNull Context context) {
        // Returns 0 until a display count is stored.
        return getSharedPreferences(context).getInt(KEY_RATE_PROMPT_SUBSCRIBED_TO_SERIES_DISPLAY_COUNT, 0);
    }

    public static void setRatePromptSubscribedToSeriesDisplayCount(@NonNull Context context, int displayCount) {
        getSharedPreferences(context).edit().putInt(KEY_RATE_PROMPT_SUBSCRIBED_TO_SERIES_DISPLAY_COUNT, displayCount).apply();
    }

    public static String getPremiumSubscriptionMonthlyPriceText(@NonNull Context context) {
        // Returns null when no monthly price text has been stored yet, so callers need a fallback
        // text.
        return getSharedPreferences(context).getString(KEY_PREMIUM_SUBSCRIPTION_MONTHLY_PRICE_TEXT, null);
    }

    public static void setPremiumSubscriptionMonthlyPriceText(@NonNull Context context, String premiumSubscriptionMonthlyPrice) {
        getSharedPreferences(context).edit().putString(KEY_PREMIUM_SUBSCRIPTION_MONTHLY_PRICE_TEXT, premiumSubscriptionMonthlyPrice).apply();
    }

    public static String getPremiumSubscriptionYearlyPriceText(@NonNull Context context) {
        // Like the monthly price, this returns null until it is stored.
        return getSharedPreferences(context).getString(KEY_PREMIUM_SUBSCRIPTION_YEARLY_PRICE_TEXT, null);
    }

    public static void setPremiumSubscriptionYearlyPriceText(@NonNull Context context, String premiumSubscriptionYearlyPrice) {
        getSharedPreferences(context).edit().putString(KEY_PREMIUM_SUBSCRIPTION_YEARLY_PRICE_TEXT, premiumSubscriptionYearlyPrice).apply();
    }

    public static long getFeaturedPodcastsAutoShowAfterTimestamp(Context context) {
        // Lacks the @NonNull annotation but behaves like the other getters, returning 0 when
        // nothing is stored.
        return getSharedPreferences(context).getLong(KEY_FEATURED_PODCASTS_AUTO_SHOW_AFTER_TIMESTAMP, 0);
    }

    public static void setFeaturedPodcastsAutoShowAfterTimestamp(Context context, long timestamp) {
        getSharedPreferences(context).edit().putLong(KEY_FEATURED_PODCASTS_AUTO_SHOW_AFTER_TIMESTAMP, timestamp).apply();
    }

    public static void setRatePromptPlaybackStartedDisplayCount(@NonNull Context context, int displayCount) {
        getSharedPreferences(context).edit().putInt(KEY_RATE_PROMPT_PLAYBACK_STARTED_DISPLAY_COUNT, displayCount).apply();
    }

    public static int getRatePromptPlaybackStartedDisplayCount(@NonNull Context context) {
        // Returns 0 until set.
        return getSharedPreferences(context).getInt(KEY_RATE_PROMPT_PLAYBACK_STARTED_DISPLAY_COUNT, 0);
    }

    public static void setRatePromptAddToStreamPlaylistDisplayCount(@NonNull Context context, int displayCount) {
        getSharedPreferences(context).edit().putInt(KEY_RATE_PROMPT_ADD_TO_STREAM_PLAYLIST_DISPLAY_COUNT, displayCount).apply();
    }

    public static int getRatePromptAddToStreamPlaylistDisplayCount(@NonNull Context context) {
        // Returns 0 until set.
        return getSharedPreferences(context).getInt(KEY_RATE_PROMPT_ADD_TO_STREAM_PLAYLIST_DISPLAY_COUNT, 0);
    }

    public static boolean isMelrolinProInstalled(@NonNull Context context) {
        // Defaults to false.
        return getSharedPreferences(context).getBoolean(KEY_IS_MELROLIN_PRO_INSTALLED, false);
    }

    public static void setIsMelrolinProInstalled(@NonNull Context context, boolean isInstalled) {
        getSharedPreferences(context).edit().putBoolean(KEY_IS_MELROLIN_PRO_INSTALLED, isInstalled).apply();
    }

    public static void setRatePromptEpisodeDownloadedDisplayCount(@NonNull Context context, int displayCount) {
        getSharedPreferences(context).edit().putInt(KEY_RATE_PROMPT_EPISODE_DOWNLOADED_DISPLAY_COUNT, displayCount).apply();
    }

    public static int getRatePromptEpisodeDownloadedDisplayCount(@NonNull Context context) {
        // Returns 0 until set.
        return getSharedPreferences(context).getInt(KEY_RATE_PROMPT_EPISODE_DOWNLOADED_DISPLAY_COUNT, 0);
    }

    public static long getLastAppCrashTimestamp(@NonNull Context context) {
        // Returns 0 when no crash time was recorded, and nothing in this class writes the key.
        return getSharedPreferences(context).getLong(KEY_LAST_APP_CRASH_TIMESTAMP, 0);
    }
}

package com.melrolin.utils;

// Marker classes for events within the app
@SuppressWarnings("javadoc")
public class Events {

    /**
     * Empty marker types: only the class identifies the event, no data travels.
     */
    public static class PlaylistsAndTabsSettingChanged {}
    public static class NetworkStateChanged {}
    public static class NetworkStateChangedDelayed {}
    public static class PlaybackStarted {}
    public static class EpisodeAddedToStreamPlaylist {}
    public static class BlacklistedContentUpdated {}
    public static class TimeFormatSettingChanged {}
    public static class SettingReverseDownloadSortingChanged {}
    public static class OnboardingPageSelectedSeriesSuggestions {}

    /**
     * Events that carry the subscribed feed URL or the downloaded episode id.
     */
    public static class SubscribedToSeries {
        public final String url;

        public SubscribedToSeries(String url) {
            this.url = url;
        }
    }

    public static class DownloadCompleted {
        public final long id;

        public DownloadCompleted(long id) {
            this.id = id;
        }
    }

}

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

}

/*
 * Stand-in for the Cast SDK's MediaLoadOptions (play-services-cast); the app uses the defaults.
 */
package com.google.android.gms.cast;

public class MediaLoadOptions {
    private MediaLoadOptions() {
    }

    public static class Builder {
        public MediaLoadOptions build() {
            return new MediaLoadOptions();
        }
    }
}

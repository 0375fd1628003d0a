package com.melrolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media.MediaBrowserServiceCompat;

import com.melrolin.media.PlaybackService;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.torverel.ivorysdk.core.PlatformHelperInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android does for the app and Robolectric doesn't: a bindService to PlaybackService reaches
 * the running service.
 */
public final class Host {
    private Host() {
    }

    /**
     * Robolectric gives each test a new app but keeps static fields: the database helper of the
     * last test must not be reused. Android creates the platform's init provider at the start, with
     * the app as its context; Robolectric doesn't: it is created here, for this test's app.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(com.melrolin.database.PodProvider.DBHelper.class, "instance", null);
        PlatformHelper platform = PlatformHelper.Instance;
        ReflectionHelpers.setField(platform, "_application", null);
        ReflectionHelpers.setField(platform, "_activity", null);
        ((java.util.List<?>) ReflectionHelpers.getField(platform, "_activities")).clear();
        new PlatformHelperInitProvider().attachInfo(RuntimeEnvironment.getApplication(), null);
    }

    /** The title of the channel stored under the feed link, or null when there is none. */
    public static String channelTitle(String feed) {
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                com.melrolin.database.DB.Channel.CONTENT_URI, null, "ch_feedlink = ?", new String[]{feed}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("ch_title")) : null;
        }
    }

    /** The next intent that started the service, skipping other started services; null if none. */
    public static android.content.Intent startedService(Class<?> service) {
        android.content.Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /** How many rows the query finds. */
    public static int count(android.net.Uri uri, String selection, String... args) {
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null,
                selection, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final java.util.List<PlaybackService> services = new java.util.ArrayList<>();

    /**
     * Destroys the playback services the test bound: left running, their once-a-second timers would
     * act on the next test's Playback.sleep.
     */
    public static void stopPlaybackServices() {
        for (PlaybackService s : services) {
            if (!s.isDestroyed()) s.onDestroy();
        }
        services.clear();
    }

    public static PlaybackService bindPlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }
}

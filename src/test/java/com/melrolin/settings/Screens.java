package com.melrolin.settings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * What a user does on the settings screens, and what a new process starts from.
 */
final class Screens {
    private Screens() {
    }

    /** A fresh default EventBus: Robolectric keeps the old one, and the screens of earlier tests on it. */
    static void resetEventBus() {
        try {
            java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the row of the preference in the screen's list. */
    static void click(PreferenceActivity activity, String key) {
        click(activity.getListView(), key);
    }

    /** Taps the row of the preference in a nested screen, opening it first from the main list. */
    static void click(PreferenceActivity activity, String screenKey, String key) {
        click(activity, screenKey);
        PreferenceScreen screen = (PreferenceScreen) activity.findPreference(screenKey);
        click((ListView) screen.getDialog().findViewById(android.R.id.list), key);
    }

    private static void click(ListView list, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }
}

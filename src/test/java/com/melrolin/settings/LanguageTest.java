/*
 * Drives the language picker on the Preferences screen and follows the picked language to where it
 * must land: the stored setting, the JVM default locale, the application's resource configuration,
 * a relaunched Melrolin activity, and a second run of App.onCreate. The default locale belongs to
 * the whole JVM, so it is saved for each test and restored afterwards. A second pick of the
 * language already in use must start no activity.
 */
package com.melrolin.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.App;
import com.melrolin.AppTest;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.Preferences;
import com.melrolin.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/**
 * The app's language: picked in the settings, kept for the next start.
 */
public class LanguageTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so this holds the default locale as it was
     * before that test changed it.
     */
    private final Locale systemLocale = Locale.getDefault();

    @After
    public void systemLanguage() {
        // Locale.setDefault affects every later test in the same JVM, so without this the German
        // default would leak into them.
        Locale.setDefault(systemLocale);
    }

    /**
     * Takes the first locale of the configuration and returns only its language code, such as
     * "de", so region variants compare equal.
     */
    private static String language(android.content.Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void pickedLanguageIsStoredSetAndMelrolinRelaunchedInIt() {
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        assertEquals(app.getString(R.string.setting_app_language_title, "English"),
                prefs.findPreference("locale_lang").getTitle().toString());
        Screens.click(prefs, "locale_lang");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker lists three languages, and position 1 is the one the later assertions expect
        // to be German.
        assertEquals(3, picker.getListView().getAdapter().getCount());
        picker.getListView().performItemClick(null, 1, 1);
        // Runs the work the click posted to the main looper; the stored value and the relaunch
        // only exist after this.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("de", PrefUtils.getAppLanguage(app));
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", language(app));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(Melrolin.class.getName(), relaunch.getComponent().getClassName());
        // Masks out all other flags, so both flags must be set for the check to pass.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Host.bindPlaybackService();
        Melrolin main = Robolectric.buildActivity(Melrolin.class, relaunch).setup().get();
        assertEquals("de", language(main));
        // Its texts come from values-de.
        assertEquals("Einstellungen", shadowOf(main).getOptionsMenu().findItem(R.id.menuitem_settings).getTitle().toString());
        assertEquals("Folgen", ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getPageTitle(1));

        // Picking the language in use again changes nothing.
        while (shadowOf(app).getNextStartedActivity() != null) ;
        prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        assertEquals(app.getString(R.string.setting_app_language_title, "Deutsch"),
                prefs.findPreference("locale_lang").getTitle().toString());
        Screens.click(prefs, "locale_lang");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The next process starts in the system language; App sets the stored one.
        Locale.setDefault(Locale.ENGLISH);
        ((App) app).onCreate();
        // App.onCreate puts back the stored "de", even though the default was just set to English.
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", language(app));
    }
}

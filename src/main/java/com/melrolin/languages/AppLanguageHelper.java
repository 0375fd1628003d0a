/*
 * Keeps a fixed table of display names to language codes and shows a single-choice dialog for
 * picking the app language. Choosing a language other than the stored one saves it in Preferences,
 * applies it through LocaleManager and relaunches Melrolin in a fresh task. The reverse table is
 * filled from the forward table in a static block, so both stay in step while entries are added
 * only to sLanguages.
 */
package com.melrolin.languages;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.melrolin.Melrolin;
import com.melrolin.Preferences;
import com.melrolin.R;

import locale.LocaleManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import timber.log.Timber;

public class AppLanguageHelper {

    private static final String TAG = "AppLanguageHelper";

    // Display name -> language code, in the order shown in the picker
    private static final LinkedHashMap<String, String> sLanguages = new LinkedHashMap<>();
    static {
        sLanguages.put("English", "en");
        sLanguages.put("Deutsch", "de");
        sLanguages.put("Nederlands", "nl");
    }

    /**
     * Code -> display name, e.g. "nl" -> "Nederlands"; if two names shared a code, the later name
     * would win.
     */
    private static final Map<String, String> sLanguageCodes = new HashMap<>();
    static {
        for (Map.Entry<String, String> entry : sLanguages.entrySet()) {
            sLanguageCodes.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Returns null for a null or empty code and for any code not in the table, e.g. "fr" gives
     * null while "de" gives "Deutsch".
     */
    public static String getLanguageName(final String langCode) {
        if (!TextUtils.isEmpty(langCode) && sLanguageCodes.containsKey(langCode)) {
            return sLanguageCodes.get(langCode);
        } else {
            return null;
        }
    }

    private static void restartApp(Context ctx) {
        Intent intent = new Intent(ctx, Melrolin.class);
        // NEW_TASK lets this start from a non-activity context, and CLEAR_TASK drops every
        // activity of the old task so none of it is left on screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }

    public static void showAppLanguagePickerDialog(final Context ctx) {

        // Stays 0, the first entry ("English"), when the stored code is missing or not in the
        // table.
        int selection = 0;
        int i = 0;
        final String languageCode = Preferences.getAppLanguage(ctx);
        Timber.tag(TAG).d("showAppLanguagePickerDialog current language: %s", languageCode);
        final CharSequence[] items = new CharSequence[sLanguages.size()];

        for (Map.Entry<String, String> entry : sLanguages.entrySet()) {
            String desc = entry.getKey();
            // If this entry corresponds with the current language, make it the current selection
            if (entry.getValue().equals(languageCode)) {
                selection = i;
            }
            items[i] = desc;
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.app_language_dialog_title));
        builder.setSingleChoiceItems(items, selection, (dialog, item) -> {
            // Item labels are the map's keys, so the tapped label looks up its code directly.
            String lang = sLanguages.get(items[item].toString());
            // Tapping the language already in use only dismisses the dialog, with no restart.
            if (!TextUtils.isEmpty(lang) && !lang.equals(languageCode)) {
                Preferences.setAppLanguage(ctx, lang);
                LocaleManager.getInstance().setLocale(ctx, lang);
                restartApp(ctx);
            }
            dialog.dismiss();
        });
        builder.show();
    }
}

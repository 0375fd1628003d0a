package com.melrolin.browse;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.App;
import com.melrolin.Filter;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.database.DB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the user does on the screens of the library: open a tab, read rows, long-press a row and
 * pick from its context menu, pick from the options menu, check rows of a list with an action mode.
 */
final class Screen {
    private Screen() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Melrolin for a returning user (terms and first launch behind), on the given tab. */
    static Melrolin main(int tab) {
        app().getSharedPreferences(Melrolin.class.getName(), 0).edit().putBoolean("eula", true)
                .putInt("version", App.VERSION_CODE).putBoolean("tos-accepted", true).commit();
        // Robolectric keeps static fields between tests: the category list is read anew.
        Filter.refreshTagList(app());
        Host.bindPlaybackService();
        Melrolin activity = Robolectric.buildActivity(Melrolin.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        idle();
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        return activity;
    }

    /** Starts the activity an intent names, as Android would. */
    static <T extends FragmentActivity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isMenuVisible()) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass on the main looper (lists reload at most every 800 ms) until the condition
     * holds; background work runs on real threads meanwhile.
     */
    static void settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts the list's rows show in the view with this id, header and footer left out. */
    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) return texts;
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            View row = adapter.getView(i, null, list);
            texts.add(String.valueOf(((TextView) row.findViewById(id)).getText()));
        }
        return texts;
    }

    /** The row view on screen whose view with this id shows the text. */
    static View row(ListView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && text.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row showing " + text);
    }

    static void click(ListView list, View row) {
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Long-presses the row and picks the item with this title from the context menu shown. */
    static void contextMenu(View row, String... path) {
        row.performLongClick();
        idle();
        for (String title : path) choose(title);
    }

    /** The entries of the list dialog on screen (a context menu or sub-menu). */
    static List<String> entries() {
        List<String> titles = new ArrayList<>();
        ListAdapter items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) titles.add(String.valueOf(items.getItem(i)));
        return titles;
    }

    /** Picks the entry with this title in the list dialog on screen. */
    static void choose(String title) {
        int index = entries().indexOf(title);
        if (index < 0) throw new AssertionError("no menu entry " + title + " in " + entries());
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(index);
        idle();
    }

    /** Presses OK in the alert dialog on screen. */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks the options menu entry with this title, in a sub-menu or not. */
    static void optionsMenu(FragmentActivity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = find(menu, title);
        if (item == null) throw new AssertionError("no options entry " + title);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(String.valueOf(item.getTitle()))) return item;
            if (item.hasSubMenu() && find(item.getSubMenu(), title) != null) return find(item.getSubMenu(), title);
        }
        return null;
    }

    /** Checks the rows at these adapter positions; the list starts its action mode. */
    static ActionMode check(ListView list, int... positions) {
        for (int position : positions) list.setItemChecked(position, true);
        idle();
        return ReflectionHelpers.getField(list, "mChoiceActionMode");
    }

    /** The text of a column of the rows the query finds, in order. */
    static List<String> column(Uri uri, String column, String selection, String order, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(uri, null, selection, args, order)) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndex(column)));
        }
        return values;
    }

    /** The text of a column of the row with this id. */
    static String value(Uri uri, long id, String column) {
        return column(uri, column, "_id = ?", null, String.valueOf(id)).get(0);
    }

    static long episodeId(String title) {
        try (Cursor c = app().getContentResolver().query(DB.Episode.CONTENT_URI, null, "ep_title = ?",
                new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndex("_id"));
        }
    }

    static long channelId(String title) {
        try (Cursor c = app().getContentResolver().query(DB.Channel.CONTENT_URI, null, "ch_title = ?",
                new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndex("_id"));
        }
    }
}

/*
 * Moves the download folder through Preferences and ActivityDirectoryPicker and checks that the
 * downloaded episode moves along with it. The test starts the picker from the Preferences result
 * request. It steps up one folder and into a new sibling folder called Podcasts, then confirms.
 * The picker's result is then handed back to Preferences. The base folder is stored as the picked
 * folder, while downloads go to its MelrolinDownloads subfolder. The episode ends up only in that
 * new folder.
 */
package com.melrolin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrolin.ActivityDirectoryPicker;
import com.melrolin.App;
import com.melrolin.AppTest;
import com.melrolin.Host;
import com.melrolin.Preferences;
import com.melrolin.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Choosing where downloads go: the folder picker, and the move of the episodes already there.
 */
public class DownloadLocationTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storagePermission() {
        // Each test starts with write access to external storage already granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Taps the picker's row with that name ("..": the parent). */
    private static void tapRow(ActivityDirectoryPicker picker, String name) {
        // Measuring and laying out the list makes the RecyclerView create its row views. Only rows
        // that fit in the 2000-pixel height can be found, and if no row matches the method throws
        // an AssertionError.
        RecyclerView rows = picker.findViewById(R.id.recyclerview);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.textView);
            // contentEquals compares the row's CharSequence directly with the name.
            if (name.contentEquals(text.getText())) {
                text.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String shownPath(ActivityDirectoryPicker picker) {
        // textView8 shows the folder the picker is currently in.
        return ((TextView) picker.findViewById(R.id.textView8)).getText().toString();
    }

    @Test
    public void folderChosenInThePickerTakesTheDownloadsAlong() throws Exception {
        Host.bindPlaybackService();
        File oldDir = App.getInstance().getDownloadDir();
        File episode = new File(oldDir, "episode.mp3");
        Files.write(episode.toPath(), new byte[]{1, 2, 3});
        // The target is a sibling of the current download folder, one step up and then one step
        // down in the picker.
        File target = new File(oldDir.getParentFile(), "Podcasts");
        // mkdir returns false if the folder already exists, so the folder must be new.
        assertTrue(target.mkdir());

        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        Screens.click(prefs, "downloadlocationscreen", "basedir");
        // Preferences starts the picker for a result, and that same intent is used to build the
        // picker.
        Intent pick = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(ActivityDirectoryPicker.class.getName(), pick.getComponent().getClassName());

        ActivityDirectoryPicker picker = Robolectric.buildActivity(ActivityDirectoryPicker.class, pick).setup().get();
        // The picker opens at the current download folder.
        assertEquals(oldDir.toString(), shownPath(picker));
        tapRow(picker, "..");
        assertEquals(oldDir.getParent(), shownPath(picker));
        tapRow(picker, "Podcasts");
        assertEquals(target.toString(), shownPath(picker));
        picker.findViewById(R.id.imageButton).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The picker's result code and intent are handed back to Preferences as the answer to its
        // request.
        shadowOf(prefs).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        File newDir = new File(target, "MelrolinDownloads");
        // The stored base folder is the one picked, while the download folder below it adds
        // MelrolinDownloads.
        assertEquals(target.toString(), PrefUtils.getBaseDirForDownloads(app));
        assertEquals(newDir, App.getInstance().getDownloadDir());
        assertTrue(new File(newDir, "episode.mp3").exists());
        // The episode is moved, not copied.
        assertFalse(episode.exists());
        assertTrue(prefs.isFinishing());
    }
}

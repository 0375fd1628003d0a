/*
 * Exports the subscriptions through the legacy Preferences screen and checks each step. A single
 * channel is inserted through the content provider before each test. Tapping the backup row first
 * requests write permission for external storage; the test grants it and delivers the result by
 * hand. The OPML file then lands in the public Downloads folder, a dialog shows its path, and
 * confirming that dialog starts a chooser that wraps a send intent carrying the file as a stream.
 */
package com.melrolin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.melrolin.AppTest;
import com.melrolin.Preferences;
import com.melrolin.R;
import com.melrolin.database.DB;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

/**
 * Exporting the subscriptions as OPML and sharing the file.
 */
public class OpmlExportTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void aSubscription() {
        // ch_title and ch_feedlink are the channel columns the export reads; the feed link must
        // later appear as the xmlUrl attribute.
        ContentValues values = new ContentValues();
        values.put("ch_title", "Harbour Talk");
        values.put("ch_feedlink", "http://example.org/harbour.xml");
        app.getContentResolver().insert(DB.Channel.CONTENT_URI, values);
    }

    /** The name the receiving app sees for the shared file. */
    private String sharedName(Uri uri) {
        // Asks only for the display name; try-with-resources closes the cursor on every path.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Returns null when the provider has no row for the URI.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void backupPreferenceWritesTheOpmlToDownloadsAndSharesIt() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The directory may not exist in Robolectric's file system, and the export writes into it
        // directly.
        downloads.mkdirs();
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        Screens.click(prefs, "backup");
        // Asked for storage first; the export goes on once the user allows it.
        String[] asked = shadowOf(prefs).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // Robolectric does not call back on its own, so the grant is delivered with the same
        // request code the activity used.
        prefs.onRequestPermissionsResult(shadowOf(prefs).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});

        File opml = new File(downloads, "melrolin_backup.opml");
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog message is the absolute path of the written file.
        assertEquals(opml.getAbsolutePath(), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The share is posted, so the looper must run before the chooser appears among the started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under this provider authority, not a file path, so the
        // receiving app reads it through a resolver.
        assertEquals("ait.podka.share.files", shared.getAuthority());
        assertEquals("melrolin_backup.opml", sharedName(shared));
        // Reads the file back as UTF-8 and looks for the feed link of the channel inserted in
        // aSubscription.
        assertTrue(new String(Files.readAllBytes(opml.toPath()), StandardCharsets.UTF_8)
                .contains("xmlUrl=\"http://example.org/harbour.xml\""));
    }
}

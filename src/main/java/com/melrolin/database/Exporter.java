/*
 * Gives other processes access to the app's database file and to the files in the download
 * directory. openFile and delete pick a target by the first path segment of the URI. "download"
 * resolves the last segment inside the download directory through resolveDownload, and "database"
 * uses the file that AbstractBridge.getDatabaseFile returns. query reports no rows from any table.
 * It lists the existing files as name/kind rows and ends with a row that holds their combined size
 * in bytes.
 */
package com.melrolin.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.melrolin.AbstractBridge;
import com.melrolin.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Exporter extends ContentProvider {
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A URI with no path gives no descriptor at all rather than a FileNotFoundException.
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        switch (uri.getPathSegments().get(0)) {
            case "download":
                File downloadFile = resolveDownload(uri);
                if (downloadFile == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                // Both targets are opened read-write, so a caller can replace the contents as well
                // as read them.
                return ParcelFileDescriptor.open(
                        downloadFile,
                        ParcelFileDescriptor.MODE_READ_WRITE);
            case "database":
                return ParcelFileDescriptor.open(
                        AbstractBridge.getDatabaseFile(getContext()),
                        ParcelFileDescriptor.MODE_READ_WRITE);
        }
        // Any first segment other than "download" or "database" falls through to a null
        // descriptor.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each row is a file name and its kind, "database" or "download". The last row reuses the
        // "fil" column for the total size, and its "typ" is "size".
        MatrixCursor cursor = new MatrixCursor(new String[]{"fil", "typ"});
        long size = 0;

        File file = AbstractBridge.getDatabaseFile(getContext());
        // The database row is added only when the file already exists, so a fresh install lists no
        // database.
        if (file.exists()) {
            cursor.addRow(new Object[]{file.getName(), "database"});
        }

        // Each link in the chain is checked because the app instance, its download directory and
        // the directory listing can each be null.
        if (App.getInstance() != null &&
                App.getInstance().getDownloadDir() != null &&
                App.getInstance().getDownloadDir().listFiles() != null) {
            for (File df : App.getInstance().getDownloadDir().listFiles()) {
                cursor.addRow(new Object[]{df.getName(), "download"});
                size += df.length();
            }
        }

        if (file.exists()) {
            size += FileUtils.sizeOf(file);
        }

        // The total is sent as a string. For example, a 4096-byte database and one 1000-byte
        // download end the cursor with the row "5096", "size".
        cursor.addRow(new Object[]{String.valueOf(size), "size"});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) return 0;
        switch (uri.getPathSegments().get(0)) {
            case "download":
                File downloadFile = resolveDownload(uri);
                // Returns 1 only when the name resolved inside the download directory and
                // File.delete succeeded, otherwise 0.
                return downloadFile != null && downloadFile.delete() ? 1 : 0;
            case "database":
                return AbstractBridge.getDatabaseFile(getContext()).delete() ? 1 : 0;
            default:
                return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Shared by openFile and delete, it returns null when the name escapes the download directory.
     * A decoded last segment such as "../x" canonicalises outside the directory and is rejected.
     */
    private static File resolveDownload(Uri uri) {
        File dir = App.getInstance().getDownloadDir();
        File file = new File(dir, uri.getLastPathSegment());
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            // A trailing separator is added so that a sibling such as "downloads2" does not pass
            // as inside "downloads".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (file.getCanonicalPath().startsWith(prefix)) {
                return file;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}

/*
 * Backs up and restores the OPML file through Android's key-value backup. A FileBackupHelper added
 * in onCreate copies backup.sync, and onBackup and onRestore run the helpers under sLOCK, the lock
 * Backup holds while writing that file. After a restore, the file is imported as channels.
 */
package com.melrolin.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public class TheBackupAgent extends BackupAgentHelper {
    private static final String OPML_BACKUP_KEY = "bkpgz";
    private static final String PREFS_BACKUP_KEY = "bkprefs";
    private File file;
    /**
     * Serves only as a monitor; an empty array is a cheap object to lock on.
     */
    public static final Object[] sLOCK;
    

    static {
        sLOCK = new Object[0];
    }

    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        synchronized (sLOCK) {
            super.onBackup(oldState, data, newState);
        }
    }

    public void onCreate() {
        // This is the same name Backup writes to, and onRestore checks and imports this file.
        this.file = new File(getFilesDir(), "backup.sync");//back up file will be in internal storage
        addHelper(OPML_BACKUP_KEY, new FileBackupHelper(this, new String[] { "backup.sync" }));
    }

    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        synchronized (sLOCK) {
            super.onRestore(data, appVersionCode, newState);
        }
        // The import runs outside the lock and only when the restore brought back the OPML file.
        if (file.exists()) {
            try {
                // Import failures are only printed, so a bad file does not fail the restore
                // itself.
                new Backup(getApplicationContext()).importOPMLFile(file, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Runs TheBackupAgent's backup and restore, with ShadowFileBackupHelperBase standing in for the
 * file helper's native copy step. A channel inserted through the provider must mark the backup
 * data as changed. onBackup must then write exactly one entity whose gzipped data is OPML that
 * contains the feed link. The test deletes the channel and the backup.sync file, and then feeds
 * that same entity to onRestore. The channel must come back with the need_refresh title and its
 * auto-download flag.
 */
package com.melrolin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.os.ParcelFileDescriptor;

import com.melrolin.AppTest;
import com.melrolin.Host;
import com.melrolin.R;
import com.melrolin.backup.TheBackupAgent;
import com.melrolin.database.DB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Android's backup of the subscriptions: the agent hands the OPML file to the backup host and
 * imports it again on restore.
 */
@Config(shadows = BackupAgentTest.ShadowFileBackupHelperBase.class)
public class BackupAgentTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * FileBackupHelper's native part, which Robolectric doesn't run: a backup writes each file
     * as one entity, a restore writes the entity's data to the file.
     */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class ShadowFileBackupHelperBase {
        /**
         * Reads each file whole and writes it under the key at the same index, so files and keys
         * must be paired by position. A file that cannot be read throws UncheckedIOException.
         */
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState, String[] files, String[] keys) {
            try {
                for (int i = 0; i < files.length; i++) {
                    byte[] bytes = Files.readAllBytes(Paths.get(files[i]));
                    // The header carries the byte count, and the entity's data follows it.
                    data.writeEntityHeader(keys[i], bytes.length);
                    data.writeEntityData(bytes, bytes.length);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected boolean writeFile(File f, BackupDataInputStream in) {
            try {
                byte[] bytes = new byte[in.size()];
                // A single read may return fewer bytes than asked, so n adds up what each call
                // returned until the buffer is full.
                for (int n = 0; n < bytes.length; ) n += in.read(bytes, n, bytes.length - n);
                // The parent folder is created first so that Files.write can create the file.
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), bytes);
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The state file sits in the cache directory, is created if missing, and is opened read-write
     * so the agent can write it.
     */
    private ParcelFileDescriptor newState(String name) throws IOException {
        return ParcelFileDescriptor.open(new File(app.getCacheDir(), name),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    @Test
    public void subscriptionsAreBackedUpAsGzippedOpmlAndSubscribedAgainOnRestore() throws Exception {
        ContentValues values = new ContentValues();
        values.put("ch_title", "Harbour Talk");
        values.put("ch_feedlink", "http://example.org/harbour.xml");
        values.put("ch_autod", 1);
        app.getContentResolver().insert(DB.Channel.CONTENT_URI, values);
        // Inserting the channel must by itself tell BackupManager that the data changed.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // A null old state means the agent has no earlier backup to compare with.
        Robolectric.buildBackupAgent(TheBackupAgent.class).create().get().onBackup(null, out, newState("backup"));
        List<BackupDataEntity> entities = ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities();
        assertEquals(1, entities.size());
        // The key is the "bkpgz:" prefix followed by the file name backup.sync.
        assertEquals("bkpgz:backup.sync", entities.get(0).key());
        // The entity's data is gunzipped and decoded as UTF-8 text.
        String opml = new String(new GZIPInputStream(new ByteArrayInputStream(entities.get(0).data())).readAllBytes(),
                StandardCharsets.UTF_8);
        // On failure, the OPML text is the assertion message.
        assertTrue(opml, opml.contains("xmlUrl=\"http://example.org/harbour.xml\""));

        // The phone the backup goes to has neither the subscription nor the file.
        app.getContentResolver().delete(DB.Channel.CONTENT_URI, null, null);
        // The delete must succeed, which shows that the backup left backup.sync in the files
        // directory.
        assertTrue(new File(app.getFilesDir(), "backup.sync").delete());

        // The builder wraps the one saved entity, and 1 is passed as the app version.
        Robolectric.buildBackupAgent(TheBackupAgent.class).create().get().onRestore(
                BackupDataInputBuilder.newBuilder().addEntity(entities.get(0)).build(), 1, newState("restore"));
        // The restored channel has no feed data yet, so its title is the need_refresh text.
        assertEquals(app.getString(R.string.need_refresh), Host.channelTitle("http://example.org/harbour.xml"));
        // The ch_autod = 1 set before the backup comes back through the OPML.
        assertEquals(1, Host.count(DB.Channel.CONTENT_URI, "ch_autod = 1"));
    }
}

/*
 * Lets the user move downloaded files to another storage location while keeping the stored
 * download base in step with the files. afterViews builds one row per app-specific external files
 * directory and marks the current one. A tapped row, or a directory returned from
 * ActivityDirectoryPicker, goes to setNewDownloadLocation. That method stops playback, creates a
 * MelrolinDownloads folder under the target, stores the new base and tries renaming each file. If
 * any rename fails, an AsyncTask copies the rest under a progress dialog, then deletes the
 * originals or rolls back the files and the stored base, before notifying episode observers and
 * finishing.
 */
package com.melrolin.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.melrolin.ActivityDirectoryPicker;
import com.melrolin.App;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.databinding.ActivitySettingsDownloadsLocationBinding;
import com.melrolin.download.ServiceDownload;
import com.melrolin.media.PlaybackService;
import com.melrolin.settings.view.SettingsItemViewExpando;
import com.melrolin.utils.Misc;
import com.squareup.phrase.Phrase;
import com.melrolin.utils.UiUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class DownloadsLocationSettingsActivity extends SettingsBaseActivity {
    private ActivitySettingsDownloadsLocationBinding binding;

    private void afterViews() {
        boolean foundCurrent = false;
        String availableSpace;
        // Entries can be null for storage that is not available; those are skipped below.
        File[] possible = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
        if (possible != null) {
            // count numbers the rows from the array length down. Rows are inserted at index 0, so
            // the list ends up reversed. With two directories, the first gets 2 and the second 1,
            // and the screen shows 1 above 2. Null entries do not use up a number.
            int count = possible.length;

            for (final File file : possible) {
                if (file == null) {
                    continue;
                }

                SettingsItemViewExpando exp = new SettingsItemViewExpando(this, null, 0, R.style.setting_view);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = lp.bottomMargin = UiUtils.dpToPx(this, 4);
                exp.setLayoutParams(lp);
                Phrase phrase = Phrase.from(getString(R.string.settings_downloads_location_available_storage_title));
                exp.setTitle(
                	phrase
	                    .put("storage_order", count--)
	                    .put("storage_path", file.toString())
	                    .format()
                );

                availableSpace = checkAvailableSpace(file.toString());
                String availableSpaceSummary = Phrase.from(getString(R.string.settings_downloads_location_available_storage_summary))
                                                     .put("available_space", availableSpace)
                                                     .format()
                                                     .toString();

                // The stored base is the parent of the download folder, so a directory matches
                // when it is that parent. The current one is disabled so it cannot be picked
                // again, and its summary adds the size of the downloads.
                if (file.equals(App.getInstance().getDownloadDir().getAbsoluteFile().getParentFile())) {
                    exp.setEnabled(false);
                    foundCurrent = true;

                    availableSpaceSummary = Phrase.from(getString(R.string.settings_downloads_location_selected_storage_summary))
                        .put("available_space", availableSpace)
                        .put("downloads_size", checkDirSize(App.getInstance().getDownloadDir()))
                        .format()
                        .toString();
                }

                exp.setDescription(availableSpaceSummary);

                exp.setOnClickListener(view -> {
                    // Moves only when free space on the target is strictly greater than the size
                    // of the current download folder. A failed free-space check gives 0, which
                    // always shows the insufficient-space toast.
                    long availableSpace1 = checkAvailableSpaceLong(file.toString());
                    long availableSpace2 = checkDirSizeLong(App.getInstance().getDownloadDir());
                    if (availableSpace1 > availableSpace2) {
                        setNewDownloadLocation(file.toString());
                    } else {
                        Toast.makeText(this, R.string.error_insufficient_space, Toast.LENGTH_SHORT).show();
                    }
                });

                binding.dirsContainer.addView(exp, 0);
            }
        }

        // A download base outside the listed directories is shown as the custom location.
        // Otherwise, on Android 10 and later, the custom location row is hidden; below that it
        // stays visible with no path set here.
        if (!foundCurrent && App.getInstance().getDownloadDir().getAbsoluteFile().getParentFile() != null) {
            binding.customLocation.setDescription(App.getInstance().getDownloadDir().getAbsoluteFile().getParent());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                binding.customLocation.setVisibility(View.GONE);
            }
        }
    }

    private void baseDirClicked() {
        Intent intent = new Intent(this, ActivityDirectoryPicker.class);
        // Request code 50 is matched in onActivityResult, which reads the picked path from the
        // "dir" extra.
        startActivityForResult(intent, 50);
    }

    private String checkAvailableSpace(String path) {
        return Formatter.formatShortFileSize(getApplicationContext(), checkAvailableSpaceLong(path));
    }

    private long checkAvailableSpaceLong(String path) {
        StatFs stat;
        try {
            stat = new StatFs(path);

            // The cast widens before multiplying, so large volumes don't overflow int. For
            // example, 4096-byte blocks times 1,000,000 blocks is 4,096,000,000, past
            // Integer.MAX_VALUE. Any failure, such as a path StatFs cannot read, reports 0 bytes.
            return (long) stat.getBlockSize() * stat.getAvailableBlocks();
        } catch (final Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    private String checkDirSize(File dir) {
        return Formatter.formatShortFileSize(getApplicationContext(), checkDirSizeLong(dir));
    }

    /**
     * Sums length() of the folder's direct children only; nested folders are not walked. A null
     * folder or a listing that fails counts as 0.
     */
    private Long checkDirSizeLong(File dir) {
        if (dir == null) {
            return 0L;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return 0L;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        return size;
    }

    private void observeUi() {
        binding.customLocation.setOnClickListener(v -> baseDirClicked());
    }

    /**
     * set new downloads directory
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void setNewDownloadLocation(String newDir) {
        File old = App.getInstance().getDownloadDir();
        // Without a current download folder there is nothing to move, and the method returns
        // without any message.
        if (old == null) {
            return;
        }
        final File[] oldFiles = old.listFiles();
        if (newDir == null || oldFiles == null) {
            Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
        } else {
            File newTmp = new File(newDir);
            // Files go into a "MelrolinDownloads" subfolder of the chosen directory, while the
            // preference below stores the chosen directory itself.
            final File newBase = new File(newTmp, "MelrolinDownloads");
            // Stop playback and signal the download service
            try {
                new MediaControllerCompat(getApplicationContext(), PlaybackService.token).getTransportControls().stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Intent intent = new Intent("sa", null, this, ServiceDownload.class);
            startService(intent);

            boolean success = true;
            // mkdir creates only the last level, so the chosen directory itself must already
            // exist. An existing MelrolinDownloads folder is reused.
            if (!newBase.exists()) {
                success = newBase.mkdir();
            }
            boolean writable = Misc.canWrite(newBase);
            if (!success || !writable) {
                Toast.makeText(getApplicationContext(), R.string.error_cant_create_directory, Toast.LENGTH_LONG)
                    .show();
            } else {
                // The new base is stored before any file moves. If a copy fails, the old base is
                // stored again once the copy task ends.
                final String previousBase = PrefUtils.getBaseDirForDownloads(getApplicationContext());
                PrefUtils.setBaseDirForDownloads(getApplicationContext(), newTmp.toString());
                // try moving existing files
                boolean fsMoveWorked = true;
                // Directories are left where they are. A failed rename leaves that file at the old
                // path, which is how the copy task below finds what still needs moving.
                for (File f : oldFiles) {
                    if (!f.isDirectory() && !f.renameTo(new File(newBase, f.getName()))) {
                        fsMoveWorked = false;
                    }
                }
                if (!fsMoveWorked) {
                    final AsyncTask<Void, Void, Void> bgCopy = new AsyncTask<Void, Void, Void>() {

                        // moved starts at 1 and grows by one per successful copy. filecount is the
                        // full old listing, including files already renamed and directories.
                        int moved    = 1;
                        int filecount;
                        boolean failed;
                        ProgressDialog pbar;

                        @SuppressWarnings("ResultOfMethodCallIgnored")
                        @Override
                        protected Void doInBackground(Void... params) {
                            for (File oldFile : oldFiles) {
                                // Files renamed earlier no longer exist at the old path, so
                                // isFile() is false for them and only the files left behind are
                                // copied.
                                if (oldFile.isFile()) {
                                    FileInputStream fis = null;
                                    BufferedOutputStream bos = null;
                                    try {
                                        fis = new FileInputStream(oldFile);
                                        File bosFile = new File(newBase, oldFile.getName());
                                        bos = new BufferedOutputStream(new FileOutputStream(bosFile));
                                        IOUtils.copy(fis, bos);
                                        bos.flush();
                                        ++moved;
                                        // Sources are deleted only after every copy has
                                        // succeeded, once the loop is done.

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // failed stays set once any copy fails, but the loop keeps
                                        // copying the remaining files; the cleanup below undoes
                                        // them all.
                                        failed = true;
                                    } finally {
                                        if (fis != null) {
                                            try {
                                                fis.close();
                                            } catch (IOException e1) {
                                                // ignore
                                            }
                                        }
                                        if (bos != null) {
                                            try {
                                                bos.close();
                                            } catch (IOException e1) {
                                                // ignore
                                            }
                                        }
                                    }
                                    // Progress is published once for every file still in the old
                                    // folder, whether or not its copy succeeded.
                                    publishProgress();
                                }
                            }
                            // If every copy worked, the originals are deleted. Otherwise the
                            // copies are removed and renamed files are moved back.
                            for (File oldFile : oldFiles) {
                                File newFile = new File(newBase, oldFile.getName());
                                // Directories still exist at the old path and are not files, so no
                                // branch here touches them.
                                if (!failed) {
                                    if (oldFile.isFile()) {
                                        oldFile.delete();
                                    }
                                } else if (oldFile.isFile()) {
                                    newFile.delete();
                                } else if (!oldFile.exists()) {
                                    newFile.renameTo(oldFile);
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            filecount = oldFiles.length;
                            // The dialog is indeterminate and not cancelable, so it stays until
                            // onPostExecute dismisses it.
                            pbar = ProgressDialog.show(DownloadsLocationSettingsActivity.this, null,
                                    getString(R.string.settings_downloads_transfer_progress,
                                              moved,
                                              filecount), true, false);
                            pbar.show();
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // Errors from dismissing are ignored so that the rollback of the
                            // stored base, the notifications and finish() still run.
                            try {
                                pbar.dismiss();
                            } catch (Exception e) {
                                // ignore
                            }
                            if (failed) {
                                PrefUtils.setBaseDirForDownloads(getApplicationContext(), previousBase);
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                            }
                            // Both episode URIs are notified so observers of either one reload
                            // after the move.
                            getContentResolver().notifyChange(DB.Episode.CONTENT_URI, null);
                            getContentResolver().notifyChange(DB.Episode.CONTENT_URI_W_TAGS, null);
                            finish();
                        }

                        @Override
                        protected void onProgressUpdate(Void... values) {
                            pbar.setMessage(
                            	getString(
                            		R.string.settings_downloads_transfer_progress,
	                                moved,
	                                filecount
                            	)
                            );
                        }

                    };
                    bgCopy.execute();
                } else {
                    // Every rename worked, so there is nothing to copy; observers are notified and
                    // the screen closes straight away.
                    getContentResolver().notifyChange(DB.Episode.CONTENT_URI, null);
                    getContentResolver().notifyChange(DB.Episode.CONTENT_URI_W_TAGS, null);
                    finish();
                }
            }
        }
    }

    /**
     * No stored flag is mirrored here; the storage rows are built once in afterViews.
     */
    @Override
    protected void loadSettings() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled pick, leaves the location unchanged.
        if (requestCode == 50) {
            if (resultCode == RESULT_OK) {
                final String resstring = data.getStringExtra("dir");
                setNewDownloadLocation(resstring);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingsDownloadsLocationBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The storage rows are built before observeUi wires the custom location row.
        afterViews();
        observeUi();
    }
}

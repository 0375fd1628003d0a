/*
 * Runs the storage and backup settings screen: exporting subscriptions as OPML, opening the
 * download location screen and deleting cached PNG images. On Android Q and later, export asks the
 * system document picker for a destination, and onActivityResult passes the chosen Uri to the Uri
 * overload of exportSubscriptionsToOpml. On older versions it writes straight to the public
 * Downloads folder, first requesting write permission where needed and retrying from
 * onRequestPermissionsResult once granted. Each path ends in either a dialog showing the location
 * with a share button or an error toast.
 */
package com.melrolin.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.melrolin.R;
import com.melrolin.backup.Backup;
import com.melrolin.databinding.ActivitySettingsStorageAndBackupBinding;
import com.melrolin.utils.PermissionUtil;

import logging.Logger;

import dialogs.DialogFactory;

import java.io.File;
import java.io.FilenameFilter;

public class StorageAndBackupSettingsActivity extends SettingsBaseActivity {

    private static final String TAG = "StorageAndBackupSetting";
    /**
     * Matches the document-picker result in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOOSE_OPML_EXPORT_PATH = 1;

    private ActivitySettingsStorageAndBackupBinding binding;

    private void backupClicked() {
        exportSubscriptionsToOpml();
    }

    private void clearImageCache() {
        // Only names ending in .png are removed; listFiles returns null when the directory cannot
        // be listed, hence the null check. Failed deletes are ignored and the toast is shown
        // either way.
        File[] files = getExternalCacheDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".png");
            }
        });
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        Toast.makeText(this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
    }

    private void downloadLocationClicked() {
        startActivity(new Intent(this, DownloadsLocationSettingsActivity.class));
    }

    @Override
    protected void loadSettings() {
        // do nothing...
    }

    private void exportSubscriptionsToOpml() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The picker is prefilled with the backup file name and suggests the Downloads
            // collection as the starting folder; the chosen location comes back through
            // onActivityResult.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("text/x-opml")
                    .putExtra(Intent.EXTRA_TITLE, "melrolin_backup.opml")
                    .putExtra(DocumentsContract.EXTRA_INITIAL_URI, MediaStore.Downloads.EXTERNAL_CONTENT_URI);
            try {
                startActivityForResult(intent, REQUEST_CODE_CHOOSE_OPML_EXPORT_PATH);
            } catch (ActivityNotFoundException e) {
                // A missing picker is only logged, so the user gets no feedback in that case.
                Logger.tag(TAG).log("No activity found. Should never happen...");
            }
        } else {
            // Below Q, writing to the public Downloads folder needs the runtime permission when
            // PermissionUtil.API_23 is set; after the request, onRequestPermissionsResult calls
            // this method again.
            if (PermissionUtil.API_23 && !PermissionUtil.hasWriteExternalStoragePermission(this)) {
                PermissionUtil.requestWriteExternalStoragePermission(this);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "melrolin_backup.opml");
                Backup backup = new Backup(this);
                boolean success = backup.toOPMLFile(file, false);
                if (success) {
                    new DialogFactory.DialogBuilder(this)
                            .title(R.string.dialog_opml_export_title)
                            .content(file.getAbsolutePath())
                            .negativeText(R.string.close)
                            .positiveText(R.string.share)
                            .onPositive((dialog, which) -> {
                                // FileProvider.getUriForFile needs an authority registered for a
                                // FileProvider, built here as the package name plus
                                // ".share.files", so the receiving app gets a content Uri instead
                                // of a file path.
                                Uri fileUri = FileProvider.getUriForFile(
                                        getApplicationContext(), getApplicationContext().getPackageName() + ".share.files", file);
                                ShareCompat.IntentBuilder.from(StorageAndBackupSettingsActivity.this)
                                        .setStream(fileUri)
                                        .setType("text/xml")
                                        .startChooser();
                            })
                            .show();
                } else {
                    showOpmlExportError();
                }
            }
        }
    }

    private void observeUi() {
        binding.backup.setOnClickListener(v -> backupClicked());
        binding.downloadLocation.setOnClickListener(v -> downloadLocationClicked());
        binding.clearImageCache.setOnClickListener(v -> clearImageCache());
    }

    private void showOpmlExportError() {
        Toast.makeText(getApplicationContext(), R.string.error_opml_export_write, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result carrying a Uri is consumed; cancellations, other request
        // codes and empty data fall through to super.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == REQUEST_CODE_CHOOSE_OPML_EXPORT_PATH) {
            Uri uri = data.getData();
            if (uri != null) {
                exportSubscriptionsToOpml(uri);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivitySettingsStorageAndBackupBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        observeUi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When PermissionUtil reports the write permission granted, export is retried and now
        // passes the permission check.
        if (PermissionUtil.onWriteExternalStorageActivityRequestPermissionsResult(requestCode, grantResults)) {
            exportSubscriptionsToOpml();
        }
    }

    /**
     * Writes the OPML to the picker-chosen Uri. Sharing reuses that Uri directly and adds
     * FLAG_GRANT_READ_URI_PERMISSION so the chosen app may read a document this app was granted
     * access to.
     */
    private void exportSubscriptionsToOpml(@NonNull Uri uri) {
        Backup backup = new Backup(this);
        boolean success = backup.toOPMLFile(uri);
        if (success) {
            new DialogFactory.DialogBuilder(this)
                    .title(R.string.dialog_opml_export_title)
                    .content(uri.toString())
                    .negativeText(R.string.close)
                    .positiveText(R.string.share)
                    .onPositive((dialog, which) -> {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType("text/plain");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                    })
                    .show();
        } else {
            showOpmlExportError();
        }
    }
}

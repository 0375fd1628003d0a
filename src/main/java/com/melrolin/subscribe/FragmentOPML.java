/*
 * Finds OPML files by walking external storage and then the system root on a background task,
 * listing each path as it is found. Tapping a path asks for confirmation, imports the file through
 * Backup, then starts RefreshIntentService. On API 23 and later, a missing read-storage permission
 * is requested first, and the search runs after the result whether or not it was granted. mAdapter
 * is shared: Search clears it and adds paths on the UI thread through progress updates, and list
 * clicks read paths back from it. A medium-rectangle ad is loaded on each resume when allowed.
 */
package com.melrolin.subscribe;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.melrolin.R;
import com.melrolin.RefreshIntentService;
import com.melrolin.ads.AdsEngine;
import com.melrolin.backup.Backup;
import com.melrolin.utils.PermissionUtil;
import com.squareup.phrase.Phrase;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

public class FragmentOPML extends ListFragment {

    private static final String TAG = "FragmentOPML";
    /**
     * Holds the absolute paths of found OPML files, in discovery order.
     */
    private ArrayAdapter<String> mAdapter;
    private AdsEngine.MrecLoadListener mAdLoadListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created in onActivityCreated, which runs after onCreateView, so getView and getListView
        // are available here.
        mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.listitem_subscribe_opml, R.id.textView1);
        // Each add from onProgressUpdate refreshes the list right away.
        mAdapter.setNotifyOnChange(true);
        getListView().setAdapter(mAdapter);
        registerForContextMenu(getListView());

        // Taken from this fragment's layout; the callback checks it for null before use.
        final FrameLayout adContainer = ((FrameLayout) getView().findViewById(R.id.banner_container));

        mAdLoadListener = new AdsEngine.MrecLoadListener() {
            @Override
            public void mrecLoaded(View adView) {
                Timber.tag(TAG).d("mrecLoaded");
                if (adContainer != null) {

                    // A reused ad view may still be attached to an earlier container. addView
                    // throws for a view that already has a parent, so it is detached first.
                    if(adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }

                    // Clears any previous ad so the container holds only one.
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) adView.getLayoutParams();
                    // Centers the ad horizontally in the container.
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    adView.setLayoutParams(lp);
                }
            }

            @Override
            public void mrecLoadFailed() {
                Timber.tag(TAG).d("mrecLoadFailed");
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_subscribe_opml, container, false);
        View searchOPMLButton = rootView.findViewById(R.id.button7);
        searchOPMLButton.setOnClickListener(v -> {
            // Runtime permission applies only from API 23; below that, or with permission held,
            // the search starts at once.
            if(PermissionUtil.API_23 && !PermissionUtil.hasReadExternalStoragePermission(getContext())) {
                Timber.tag(TAG).d("request read storage permission");
                PermissionUtil.requestReadExternalStoragePermission(FragmentOPML.this);
            } else {
                // Permission already granted or not needed. Search.
                new Search().execute();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        mAdLoadListener = null;
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The item text is the absolute path that Search added.
        final File file = new File(mAdapter.getItem(position));

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_opml_import_title)
                .setMessage(Phrase.from(getResources().getString(R.string.dialog_opml_import_message)).put("file_name", file.getName()).format())
                .setPositiveButton(R.string.dialog_action_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The import runs in ImportFile so file parsing stays off the UI thread.
                        new ImportFile().execute(file);
                    }
                })
                .setNegativeButton(R.string.dialog_action_no, null)
                .create()
                .show();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Without permission the walk still runs, but it sees only readable directories; the toast
        // warns of the limited search.
        if(PermissionUtil.onReadExternalStorageActivityRequestPermissionsResult(requestCode, grantResults)) {
            Timber.tag(TAG).d("read external storage permission granted");
        } else {
            Timber.tag(TAG).d("read external storage permission NOT granted");
            Toast.makeText(getActivity(), R.string.ompl_import_limited_search, Toast.LENGTH_SHORT).show();
        }

        new Search().execute();
    }

    @Override
    public void onResume() {
        // The listener is created in onActivityCreated, which has run before the first onResume.
        if(AdsEngine.canShowAds(getActivity())) {
            AdsEngine.loadMrecBanner(mAdLoadListener);
        }

        super.onResume();
    }

    /**
     * Progress values are (current directory, found path or null).
     */
    private class Search extends AsyncTask<Void, String, Void> {

        private Context context;
        private ProgressDialog pbar;
        private ArrayList<File> files = new ArrayList<File>();

        @Override
        protected void onPreExecute() {
            // The application context is kept so the toast in onPostExecute does not need the
            // Activity.
            context = getActivity().getApplicationContext();
            // Clearing first keeps a repeated search from listing the same files twice.
            mAdapter.clear();
            // Cancelling the dialog cancels the task. A cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so neither dismiss nor the not-found toast runs.
            pbar = ProgressDialog.show(getActivity(), context.getString(R.string.dialog_opml_search_progress_message), null, true, true, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    cancel(true);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            // External storage is walked before the system root, so its matches appear first.
            File extroot = Environment.getExternalStorageDirectory();
            File root = Environment.getRootDirectory();
            if (extroot != null) {
                list(extroot);
            }
            if (root != null) {
                list(root);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            pbar.dismiss();
            // Shows the not-found toast only when the walk found no files.
            if (files.size() == 0) {
                Toast.makeText(context, R.string.ompl_import_file_not_found, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // The directory becomes the dialog message. A found path is also added to the list.
            pbar.setMessage(values[0]);
            if (values[1] != null) {
                mAdapter.add(values[1]);
            }
        }

        /**
         * Depth-first walk that skips hidden directories and files. Files whose name ends in
         * "opml" are collected; the test is case-sensitive, so "a.OPML" is missed. Recursing into
         * a plain file returns at the directory check. listFiles returns null for an unreadable
         * directory, which then only reports progress. After cancellation the current loop still
         * collects matches, but the walk no longer descends.
         */
        private void list(File dir) {
            if (dir != null && dir.isDirectory() && !dir.isHidden()) {
                File[] fs = dir.listFiles();
                if (dir.isDirectory()) {
                    publishProgress(dir.getAbsolutePath(), null);
                }
                if (fs != null) {
                    for (File f : fs) {
                        if (f != null && !f.isHidden() && f.getName().endsWith("opml")) {
                            files.add(f);
                            publishProgress(dir.getAbsolutePath(), f.getAbsolutePath());
                        }
                        if (!isCancelled()) {
                            list(f);
                        }
                    }
                }
            }
        }
    }

    private class ImportFile extends AsyncTask<File, String, Void> {

        private Context context;
        private ProgressDialog pbar;
        private int inserted = 0;
        private Exception exception = null;

        @Override
        protected void onPreExecute() {
            context = getActivity().getApplicationContext();
            // The dialog is not cancelable, so it stays until onPostExecute dismisses it.
            pbar = ProgressDialog.show(getActivity(), null, context.getString(R.string.dialog_opml_import_progress_message), true, false);
        }

        @Override
        protected Void doInBackground(File... params) {
            File file = params[0];
            try {
                Backup backup = new Backup(context);
                // inserted keeps the count of feeds returned by importOPMLFile, reported later in
                // the success toast.
                inserted = backup.importOPMLFile(file, false);
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            pbar.dismiss();
            if (exception != null) {
                Toast.makeText(this.context, R.string.error_opml_import_file, Toast.LENGTH_SHORT).show();
            } else {
                // The count placeholder in the success message is filled with inserted.
                Toast.makeText(this.context, Phrase.from(context, R.string.opml_import_success).put("count", inserted).format(), Toast.LENGTH_SHORT).show();
                // Trigger a refresh
                context.startService(new Intent(context, RefreshIntentService.class));
            }
        }
    }

}

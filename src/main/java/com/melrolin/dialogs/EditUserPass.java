/*
 * Dialog that collects a username and password for a channel and saves them keyed by the channel's
 * feed URL. The channel id comes from the fragment arguments. On OK, process reads both fields on
 * the UI thread. It then looks up the feed link on a background thread and passes it, with the
 * credentials, to Misc.savePodcastCredentials.
 */
package com.melrolin.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

public class EditUserPass extends DialogFragment {

    private long id;

    public static DialogFragment newInstance(long channelId) {
        Bundle b = new Bundle();
        b.putLong("id", channelId);
        EditUserPass frag = new EditUserPass();
        frag.setArguments(b);
        return frag;
    }

    private void process(View v) {
        // Both fields are read here on the UI thread and captured as finals for the worker thread.
        // Either may be an empty string.
        final String username = ((EditText) v.findViewById(R.id.editText1)).getText().toString();
        final String password = ((EditText) v.findViewById(R.id.editText2)).getText().toString();
        final Activity activity = getActivity();
        new Thread(new Runnable() {

            @Override
            public void run() {
                Cursor c = activity.getContentResolver().query(DB.Channel.CONTENT_URI, null,
                        String.format("%s = ?", "_id"),
                        new String[]{String.valueOf(id)}, null);
                // Only the first matching row is used. With no channel for this id, nothing is
                // saved.
                if (c.moveToFirst()) {
                    String channelURL = c.getString(c.getColumnIndex("ch_feedlink"));
                    Misc.savePodcastCredentials(activity, channelURL, username, password);
                }
                // The cursor is closed whether or not a row matched.
                c.close();
            }
        }).start();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_userpass, null);
        // The id is stored before the dialog exists so the OK handler's call to process can use
        // it.
        id = getArguments().getLong("id");

        return new AlertDialog.Builder(getActivity())
                .setTitle(null)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        process(v);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

/*
 * Dialog that asks for a channel's cache limit as a whole number and writes it to that channel's
 * row through the content resolver. The channel id travels in the fragment arguments and is read
 * back in onCreateDialog. When OK is pressed, process uses that id. Input that is not an integer
 * shows a short toast and changes nothing.
 */
package com.melrolin.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.melrolin.R;
import com.melrolin.database.DB;

public class EditCacheLimit extends DialogFragment {

    private long id;

    public static DialogFragment newInstance(long channelId) {
        Bundle b = new Bundle();
        b.putLong("id", channelId);
        EditCacheLimit frag = new EditCacheLimit();
        frag.setArguments(b);
        return frag;
    }

    private void process(View v) {
        EditText num = v.findViewById(R.id.editText1);
        final Activity activity = getActivity();
        try {
            // Input is trimmed first, so " 5 " parses to 5. An empty or non-numeric field throws
            // NumberFormatException and ends in the toast branch.
            final int climit = Integer.valueOf(num.getText().toString().trim());
            // The update runs on a new background thread so the content-resolver write stays off
            // the UI thread. The activity is captured beforehand for use inside it.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ContentValues cv = new ContentValues();
                    // A negative entry is stored as its absolute value, so -3 becomes 3.
                    cv.put("ch_climit", Math.abs(climit));
                    // The stored etag and last-check time are cleared in the same update as the
                    // new limit.
                    cv.putNull("ch_etag");
                    cv.putNull("ch_lastcheck");
                    activity.getContentResolver().update(DB.Channel.CONTENT_URI, cv,
                            "_id = ?", new String[]{String.valueOf(id)});
                }

            }).start();
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), R.string.not_an_integer, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_cache_limit, null);
        // The id is read before the dialog is built, so process can use it when OK is clicked.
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

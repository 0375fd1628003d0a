/*
 * Plain alert dialog showing a title and a message with no buttons. Both values are passed through
 * the fragment arguments, so they are still available when the fragment is recreated.
 */
package com.melrolin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class TextDialog extends DialogFragment {

    public static DialogFragment newInstance(CharSequence title, CharSequence message) {
        Bundle b = new Bundle();
        b.putCharSequence("title", title);
        b.putCharSequence("message", message);
        TextDialog frag = new TextDialog();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        return new AlertDialog.Builder(getActivity()).
                setTitle(b.getCharSequence("title"))
                .setMessage(b.getCharSequence("message")).create();
    }
}

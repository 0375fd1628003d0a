/*
 * Small working replacement for the dialog builder the app imports as dialogs.DialogFactory; no
 * registry serves it. Builds AppCompat alert dialogs.
 */
package dialogs;

import android.content.Context;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

public class DialogFactory {

    public interface ListCallbackSingleChoice {
        /** Returning true closes the dialog. */
        boolean onSelection(AlertDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface SingleButtonCallback {
        void onClick(AlertDialog dialog, int which);
    }

    public static class DialogBuilder {
        private final AlertDialog.Builder mBuilder;
        private final Context mContext;
        private AlertDialog mDialog;
        private CharSequence[] mItems;
        private int mSelected = -1;
        private ListCallbackSingleChoice mSingleChoice;
        private SingleButtonCallback mOnPositive;
        private CharSequence mPositiveText;

        public DialogBuilder(Context context) {
            mContext = context;
            mBuilder = new AlertDialog.Builder(context);
        }

        public DialogBuilder title(@StringRes int title) {
            mBuilder.setTitle(title);
            return this;
        }

        public DialogBuilder content(CharSequence content) {
            mBuilder.setMessage(content);
            return this;
        }

        public DialogBuilder items(CharSequence... items) {
            mItems = items;
            return this;
        }

        public DialogBuilder itemsCallbackSingleChoice(int selected, ListCallbackSingleChoice callback) {
            mSelected = selected;
            mSingleChoice = callback;
            return this;
        }

        public DialogBuilder positiveText(@StringRes int text) {
            mPositiveText = mContext.getText(text);
            return this;
        }

        public DialogBuilder negativeText(@StringRes int text) {
            mBuilder.setNegativeButton(text, null);
            return this;
        }

        public DialogBuilder onPositive(SingleButtonCallback callback) {
            mOnPositive = callback;
            return this;
        }

        public DialogBuilder cancelable(boolean cancelable) {
            mBuilder.setCancelable(cancelable);
            return this;
        }

        public DialogBuilder customView(View view, boolean wrapInScrollView) {
            mBuilder.setView(view);
            return this;
        }

        public DialogBuilder setContent(View view, boolean wrapInScrollView) {
            return customView(view, wrapInScrollView);
        }

        public AlertDialog build() {
            if (mItems != null) {
                mBuilder.setSingleChoiceItems(mItems, mSelected, (d, which) -> {
                    if (mSingleChoice == null || mSingleChoice.onSelection(mDialog, null, which, mItems[which])) {
                        d.dismiss();
                    }
                });
            }
            if (mPositiveText != null) {
                mBuilder.setPositiveButton(mPositiveText, (d, which) -> {
                    if (mOnPositive != null) {
                        mOnPositive.onClick(mDialog, which);
                    }
                });
            }
            mDialog = mBuilder.create();
            return mDialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}

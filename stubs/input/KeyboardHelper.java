/*
 * Stand-in for the email-collection library's soft keyboard helper: shows and hides the IME and
 * reports, from the window insets, when the keyboard opens or closes.
 */
package input;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class KeyboardHelper {
    public interface Listener {
        void onKeyboardVisibilityChanged(boolean visible);
    }

    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    /** Replaces any earlier listener; it is called each time the keyboard's visibility changes. */
    public void attach(Activity activity, Listener listener) {
        detach(activity);
        View decor = activity.getWindow().getDecorView();
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private Boolean mVisible;

            @Override
            public void onGlobalLayout() {
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
                boolean visible = insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
                if (mVisible == null || mVisible != visible) {
                    mVisible = visible;
                    listener.onKeyboardVisibilityChanged(visible);
                }
            }
        };
        decor.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    public void detach(Activity activity) {
        if (mLayoutListener != null) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            mLayoutListener = null;
        }
    }

    public void show(View view) {
        inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hide(View view) {
        inputMethodManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager inputMethodManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}

/*
 * Small working replacement for the helper the app imports as helpers.ViewUtils (no registry
 * serves it): whether a view shows within a scroll view's visible area.
 */
package helpers;

import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static boolean isVisibleInScrollView(View view, ScrollView scrollView) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);
        return view.getLocalVisibleRect(scrollBounds);
    }
}

/* Plain stand-in for the in-app message library's display helper: dp to pixels, as the app's UiUtils does it. */
package util;

import android.content.Context;

import com.melrolin.utils.UiUtils;

public final class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        return UiUtils.dpToPx(context, dp);
    }
}

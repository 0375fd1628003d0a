/* Plain stand-in for the in-app message library's debug menu: a dialog showing how many messages the core holds. */
package debugmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.melrolin.R;

import core.Trumpet;

public final class TrumpetDebugMenu {
    private static TrumpetDebugMenu instance;

    private final Context context;

    private TrumpetDebugMenu(Context context) {
        this.context = context;
    }

    public static synchronized TrumpetDebugMenu getInstance(Context context) {
        if (instance == null) {
            instance = new TrumpetDebugMenu(context.getApplicationContext());
        }
        return instance;
    }

    public void showDialog(Activity activity) {
        Trumpet trumpet = Trumpet.getInstance(context);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.trumpet_debug_menu_title)
                .setMessage(context.getString(R.string.trumpet_debug_menu_messages, trumpet.loadMessages().size()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

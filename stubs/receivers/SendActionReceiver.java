/*
 * Plain stand-in for the in-app message library's receiver of the ad platform's send broadcast.
 * There is no promo server here to send anything to, so a broadcast received leads nowhere.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SendActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // No promo server: nothing to send.
    }
}

/* Plain stand-in for the in-app message library's tracking hook, which the app implements. */
package tracking;

import android.os.Bundle;

public interface TrumpetTrackingProvider {
    void trackTrumpetEvent(String event, Bundle params);

    void trackTrumpetApiError(String errorMessage);
}

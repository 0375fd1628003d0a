/* Stand-in for the email-collection library's analytics sink: receives each event the popup reports. */
package emailtracking;

import android.os.Bundle;

public interface EventTracker {
    void trackEvent(String event, Bundle params);
}

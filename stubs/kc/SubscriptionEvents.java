/* Stand-in for the subscriptions engine's event factory: the events the app reports to the engine. */
package kc;

import java.util.Collections;

import subscriptions.SubscriptionsEngine.Event;

public final class SubscriptionEvents {
    private SubscriptionEvents() {
    }

    public static Event upgradeScreen(UpgradePlan plan) {
        return new Event("upgrade_screen", Collections.singletonMap("product_id", plan.productId()));
    }

    public static Event appEnteredForeground() {
        return new Event("app_entered_foreground", Collections.<String, String>emptyMap());
    }

    public static Event appEnteredBackground() {
        return new Event("app_entered_background", Collections.<String, String>emptyMap());
    }

    public static Event userAction(String action) {
        return new Event("user_action", Collections.singletonMap("action", action));
    }
}

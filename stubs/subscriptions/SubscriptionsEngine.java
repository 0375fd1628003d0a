/*
 * Stand-in for the subscriptions engine (also imported as kc.SubscriptionsEngine), which picks the upgrade
 * plan offered: here the regular subscription with no discount, until the app switches to the next discount.
 */
package subscriptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kc.SubscriptionIds;
import kc.UpgradePlan;

public final class SubscriptionsEngine {
    private static final String TAG = "SubscriptionsEngine";
    private static final String KEY_DISCOUNT_INDEX = "discount_index";
    private static SubscriptionsEngine sInstance;

    private final List<InitializedListener> mInitializedListeners = new ArrayList<>();
    private SharedPreferences mPreferences;
    private SubscriptionIds mIds;
    /** Which discount subscription is offered; -1 for the regular one. */
    private int mDiscountIndex = -1;

    public interface InitializedListener {
        void onInitialized(boolean initialized);
    }

    public static final class Event {
        private final String mName;
        private final Map<String, String> mParams;

        public Event(String name, Map<String, String> params) {
            mName = name;
            mParams = params;
        }

        public String eventName() {
            return mName;
        }

        public Map<String, String> params() {
            return mParams;
        }
    }

    public static synchronized SubscriptionsEngine instance() {
        if (sInstance == null) {
            sInstance = new SubscriptionsEngine();
        }
        return sInstance;
    }

    /** Reads the discount offered so far from the engine's preferences. */
    public static void initialize(Context context) {
        SubscriptionsEngine engine = instance();
        if (engine.mPreferences == null) {
            engine.mPreferences = context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            engine.mDiscountIndex = engine.mPreferences.getInt(KEY_DISCOUNT_INDEX, -1);
        }
    }

    public static SubscriptionsEngine getInstance(Context context) {
        initialize(context);
        return instance();
    }

    /** Before the engine is started it knows no product: the plan has no product id. */
    public UpgradePlan currentUpgradePlan() {
        if (mIds == null) {
            return new UpgradePlan(null, false);
        }
        if (mDiscountIndex >= 0 && mDiscountIndex < mIds.discountIds().size()) {
            return new UpgradePlan(mIds.discountIds().get(mDiscountIndex), true);
        }
        return new UpgradePlan(mIds.regularId(), false);
    }

    public boolean canShowDiscount() {
        return currentUpgradePlan().isDiscounted();
    }

    /** Offers the next discount subscription; the last one stays. */
    public void switchToNextDiscount() {
        if (mIds != null && mDiscountIndex + 1 < mIds.discountIds().size()) {
            setDiscountIndex(mDiscountIndex + 1);
        }
    }

    /** The plan here does not follow the app's events: they go to the log. */
    public void sendEvent(Event event) {
        Log.d(TAG, event.eventName() + " " + event.params());
    }

    /** Called at once when the engine has started, else when it starts. */
    public void addInitializedListener(InitializedListener listener) {
        if (mIds != null) {
            listener.onInitialized(true);
        } else {
            mInitializedListeners.add(listener);
        }
    }

    /** Debug: lets the tester pick the subscription offered, the regular one or a discount. */
    public void showProductsPicker(Activity activity) {
        if (mIds == null) {
            return;
        }
        List<String> products = new ArrayList<>();
        products.add(mIds.regularId());
        products.addAll(mIds.discountIds());
        new AlertDialog.Builder(activity)
                .setItems(products.toArray(new String[0]), (dialog, which) -> setDiscountIndex(which - 1))
                .show();
    }

    private void setDiscountIndex(int index) {
        mDiscountIndex = index;
        if (mPreferences != null) {
            mPreferences.edit().putInt(KEY_DISCOUNT_INDEX, index).apply();
        }
    }

    public static final class SubscriptionsEngineInitializer {
        private SubscriptionsEngineInitializer() {
        }

        /** Starts the engine with the app's subscriptions; the configuration's discount rules are not applied here. */
        public static void start(Context context, String configuration, SubscriptionIds ids) {
            initialize(context);
            SubscriptionsEngine engine = instance();
            engine.mIds = ids;
            List<InitializedListener> listeners = new ArrayList<>(engine.mInitializedListeners);
            engine.mInitializedListeners.clear();
            for (InitializedListener listener : listeners) {
                listener.onInitialized(true);
            }
        }

        /** The plan does not follow the configuration here, so a new one changes nothing. */
        public static void update(Context context, String configuration) {
        }
    }

    /** The analytics events of the upgrade screen and of a purchase, with the plan's product. */
    public static final class UpgradeEventFactory {
        private UpgradeEventFactory() {
        }

        public static List<Event> upgradeScreenEvents(UpgradePlan plan, boolean includeDiscount) {
            return events("upgrade_screen_displayed", plan, includeDiscount);
        }

        public static List<Event> premiumPurchasedEvents(UpgradePlan plan, boolean includeDiscount) {
            return events("premium_purchased", plan, includeDiscount);
        }

        private static List<Event> events(String name, UpgradePlan plan, boolean includeDiscount) {
            Map<String, String> params = new HashMap<>();
            params.put("product_id", plan.productId());
            if (includeDiscount) {
                params.put("discounted", String.valueOf(plan.isDiscounted()));
            }
            return Collections.singletonList(new Event(name, params));
        }
    }
}

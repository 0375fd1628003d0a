/* Stand-in for the subscriptions engine's product ids: the regular subscription and the discount subscriptions in order. */
package kc;

import java.util.List;

public final class SubscriptionIds {
    private final String mRegularId;
    private final List<String> mDiscountIds;

    public SubscriptionIds(String regularId, List<String> discountIds) {
        mRegularId = regularId;
        mDiscountIds = discountIds;
    }

    public String regularId() {
        return mRegularId;
    }

    public List<String> discountIds() {
        return mDiscountIds;
    }
}

/* Stand-in for the subscriptions engine's upgrade plan: the subscription product offered, and whether it is a discount. */
package kc;

public final class UpgradePlan {
    private final String mProductId;
    private final boolean mDiscounted;

    public UpgradePlan(String productId, boolean discounted) {
        mProductId = productId;
        mDiscounted = discounted;
    }

    public String productId() {
        return mProductId;
    }

    public boolean isDiscounted() {
        return mDiscounted;
    }

    public boolean hasDiscount() {
        return mDiscounted;
    }
}

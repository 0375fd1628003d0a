/*
 * Holds the product IDs of the premium subscriptions and returns them as lists built on each call,
 * so a caller's changes never reach later calls. getAllSubscriptionIds combines the yearly,
 * monthly and three discount IDs into the one list that the billing helper both queries details
 * for and checks ownership against.
 */
package com.melrolin.billing;

import java.util.ArrayList;
import java.util.List;

public class BillingConstants {
    public static final String LICENSE_KEY = "YOUR_LICENSE_KEY";

    private static final String SUBSCRIPTION_ID_PREMIUM_MONTHLY = "melrolin_play_monthly";
    private static final String SUBSCRIPTION_ID_PREMIUM_YEARLY = "melrolin_play_annual";

    private static final String SUBSCRIPTION_ID_DISCOUNT_1 = "melrolin_play_discount_1";
    private static final String SUBSCRIPTION_ID_DISCOUNT_2 = "melrolin_play_discount_2";
    private static final String SUBSCRIPTION_ID_DISCOUNT_3 = "melrolin_play_discount_3";

    public static String getActiveMonthlySubscriptionId() {
        return SUBSCRIPTION_ID_PREMIUM_MONTHLY;
    }

    public static String getActiveYearlySubscriptionId() {
        return SUBSCRIPTION_ID_PREMIUM_YEARLY;
    }

    /**
     * The order is yearly, monthly, then the three discount IDs, giving five entries in a new
     * ArrayList each time.
     */
    public static List<String> getAllSubscriptionIds() {
        List<String> subscriptionList = new ArrayList<>();
        subscriptionList.add(getActiveYearlySubscriptionId());
        subscriptionList.add(getActiveMonthlySubscriptionId());
        subscriptionList.addAll(getDiscountSubscriptionIds());
        return subscriptionList;
    }

    public static List<String> getDiscountSubscriptionIds() {
        List<String> discountList = new ArrayList<>();
        discountList.add(SUBSCRIPTION_ID_DISCOUNT_1);
        discountList.add(SUBSCRIPTION_ID_DISCOUNT_2);
        discountList.add(SUBSCRIPTION_ID_DISCOUNT_3);
        return discountList;
    }
}

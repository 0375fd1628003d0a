/*
 * Stand-in for the app's savings calculator: how much, in percent, a subscription's introductory
 * price saves on its regular price, each taken per month of its billing period.
 */
package hc;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import billing.PriceFormatter;

public final class SavingsCalculator {
    private static final Pattern PERIOD = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    private SavingsCalculator() {
    }

    /** E.g. $14.99 for the first year, then $29.99 per year: 50. 0 without an introductory price. */
    public static int discountPercentage(ProductDetails productDetails) {
        PricingPhase regular = PriceFormatter.regularPhase(productDetails);
        PricingPhase introductory = PriceFormatter.introductoryPhase(productDetails);
        if (regular == null || introductory == null) {
            return 0;
        }
        double regularPerMonth = perMonth(regular);
        if (regularPerMonth <= 0) {
            return 0;
        }
        return (int) Math.round(100 * (1 - perMonth(introductory) / regularPerMonth));
    }

    private static double perMonth(PricingPhase phase) {
        Matcher period = PERIOD.matcher(phase.getBillingPeriod());
        if (!period.matches()) {
            return 0;
        }
        double months = number(period.group(1)) * 12 + number(period.group(2))
                + (number(period.group(3)) * 7 + number(period.group(4))) * 12 / 365.25;
        return months == 0 ? 0 : phase.getPriceAmountMicros() / months;
    }

    private static int number(String group) {
        return group == null ? 0 : Integer.parseInt(group);
    }
}

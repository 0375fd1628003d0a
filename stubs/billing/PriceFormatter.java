/*
 * Stand-in for the app's price formatter (also imported as hc.PriceFormatter): formats a subscription's
 * regular and introductory prices from its pricing phases (micros and currency code).
 */
package billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;

public final class PriceFormatter {
    private PriceFormatter() {
    }

    public static String format(ProductDetails productDetails) {
        return price(productDetails);
    }

    /** The regular price: the last, recurring phase of the first offer, e.g. "$29.99". */
    public static String price(ProductDetails productDetails) {
        PricingPhase phase = regularPhase(productDetails);
        return phase == null ? "" : format(phase);
    }

    public static long priceAmountMicros(ProductDetails productDetails) {
        PricingPhase phase = regularPhase(productDetails);
        return phase == null ? 0 : phase.getPriceAmountMicros();
    }

    /** The first phase of the first offer that has more than one, or "" when there is no such offer. */
    public static String introductoryPrice(ProductDetails productDetails) {
        PricingPhase phase = introductoryPhase(productDetails);
        return phase == null ? "" : format(phase);
    }

    public static long introductoryPriceAmountMicros(ProductDetails productDetails) {
        PricingPhase phase = introductoryPhase(productDetails);
        return phase == null ? 0 : phase.getPriceAmountMicros();
    }

    public static PricingPhase regularPhase(ProductDetails productDetails) {
        List<SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return null;
        }
        List<PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
        return phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    public static PricingPhase introductoryPhase(ProductDetails productDetails) {
        List<SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers != null) {
            for (SubscriptionOfferDetails offer : offers) {
                List<PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                if (phases.size() > 1) {
                    return phases.get(0);
                }
            }
        }
        return null;
    }

    private static String format(PricingPhase phase) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(phase.getPriceCurrencyCode()));
        return format.format(phase.getPriceAmountMicros() / 1_000_000d);
    }
}

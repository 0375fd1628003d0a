/*
 * Plain stand-in for Play Billing's ProductDetails: a subscription product with its offers, each a
 * list of pricing phases (price in micros, currency code, ISO 8601 billing period).
 */
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    private final String mProductId;
    private final List<SubscriptionOfferDetails> mSubscriptionOfferDetails;

    public ProductDetails(String productId, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        mProductId = productId;
        mSubscriptionOfferDetails = subscriptionOfferDetails;
    }

    public String getProductId() {
        return mProductId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final PricingPhases mPricingPhases;

        public SubscriptionOfferDetails(List<PricingPhase> pricingPhases) {
            mPricingPhases = new PricingPhases(pricingPhases);
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> mPricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            mPricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    /**
     * Unlike Play Billing's PricingPhase, this one has no formatted price, billing cycle count or
     * recurrence mode. It holds only the three values given to its constructor.
     */
    public static final class PricingPhase {
        private final long mPriceAmountMicros;
        private final String mPriceCurrencyCode;
        private final String mBillingPeriod;

        public PricingPhase(long priceAmountMicros, String priceCurrencyCode, String billingPeriod) {
            mPriceAmountMicros = priceAmountMicros;
            mPriceCurrencyCode = priceCurrencyCode;
            mBillingPeriod = billingPeriod;
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return mPriceCurrencyCode;
        }

        public String getBillingPeriod() {
            return mBillingPeriod;
        }
    }
}

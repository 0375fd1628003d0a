/*
 * Replaces the startConnection of BillingClientManager with a Robolectric shadow that connects to
 * nothing. It sets the manager's connection state and, on the same call, tells its listener that
 * setup finished and that a single purchase of the active yearly subscription exists. PremiumTest
 * applies it through @Config with the billing package instrumented.
 */
package com.melrolin.premium;

import com.android.billingclient.api.Purchase;
import com.melrolin.billing.BillingConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import billing.BillingClientManager;

/**
 * Test only: the billing stand-in as a store in which the user owns the yearly subscription.
 */
@Implements(BillingClientManager.class)
public class PaidStore {
    /**
     * The manager this shadow is attached to; its private fields are set and read by reflection.
     */
    @RealObject private BillingClientManager store;

    @Implementation
    protected void startConnection() {
        // The state is written before the listener runs, so code reacting to the callbacks already
        // sees the new value.
        ReflectionHelpers.setField(store, "mConnectionState", 1);
        BillingClientManager.BillingListener listener = ReflectionHelpers.getField(store, "mListener");
        listener.onBillingClientSetupFinished();
        listener.onPurchasesUpdated(Collections.singletonList(new Purchase(
                Collections.singletonList(BillingConstants.getActiveYearlySubscriptionId()))), true);
    }
}

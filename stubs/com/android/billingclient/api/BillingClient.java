/*
 * Plain stand-in for Play Billing's client (com.android.billingclient): only the product type and
 * response code constants the app reads. There is no Play Store here; see billing.BillingClientManager.
 */
package com.android.billingclient.api;

public final class BillingClient {
    private BillingClient() {
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }
}

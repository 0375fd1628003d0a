/* Plain stand-in for Play Billing's BillingResult: the response code of a billing request. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int mResponseCode;

    public BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}

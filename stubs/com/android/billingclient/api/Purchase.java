/* Plain stand-in for Play Billing's Purchase: the products one purchase holds. The stand-in store makes none. */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final List<String> mProducts;

    public Purchase(List<String> products) {
        mProducts = products;
    }

    public List<String> getProducts() {
        return mProducts;
    }
}

// Stand-in for Google Play Billing's Purchase (no billing here): made only by BillingClient.recordPurchaseForTest.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Always reports PURCHASED, unlike Play Billing, which can also report a pending purchase.
 */
public final class Purchase {
    private final String productId;
    private final String purchaseToken;
    private volatile boolean acknowledged;

    Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}

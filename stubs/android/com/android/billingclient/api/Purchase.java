// Stand-in for the store: com.android.billingclient:billing is not served here. Only the members
// that the app calls; see BillingClient for how the stand-in store behaves.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String productType;
    private final List<String> products;
    private final long purchaseTime;
    private final int purchaseState;

    public Purchase(String productType, List<String> products, long purchaseTime, int purchaseState) {
        this.productType = productType;
        this.products = products;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    String getProductType() {
        return productType;
    }

    public List<String> getProducts() {
        return products;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}

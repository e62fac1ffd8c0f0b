// Stand-in for the store: com.android.billingclient:billing is not served here. Only the members
// that the app calls; see BillingClient for how the stand-in store behaves.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

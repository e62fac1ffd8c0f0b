// Stand-in for the store: com.android.billingclient:billing is not served here. Only the members
// that the app calls; see BillingClient for how the stand-in store behaves.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

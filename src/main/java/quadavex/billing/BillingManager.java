/*
 * Connects to the billing service once, in the constructor, and holds back every request made
 * before setup finishes in pending. The first onBillingSetupFinished stores its result and runs
 * the held requests in arrival order. Each query checks the stored result: on anything but OK the
 * caller's listener gets that same result and an empty list, otherwise the listener goes straight
 * to the client. Purchases started through launchBillingFlow report back later through
 * onPurchasesUpdated, since this object is the client's listener.
 */
package quadavex.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quadavex.parsicalendar.Common;

/**
 * The app's side of the store: connects a BillingClient, asks for the two subscriptions and the
 * user's purchases, and starts a purchase. A purchase that comes back PURCHASED restarts the app
 * so that the licence check sees it.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * Both ids are queried together and always as SUBS products, so a one-off product added here
     * would not be found.
     */
    private static final String[] SUBSCRIPTIONS = {"parsicalendar_monthly", "parsicalendar_yearly"};

    private final Activity activity;
    private final BillingClient billingClient;
    // Null until the connection is set up; requests made before then wait in pending.
    private BillingResult setupResult;
    /**
     * Requests waiting for setup; each runs exactly once, then the list is cleared.
     */
    private final List<Runnable> pending = new ArrayList<>();

    public BillingManager(Activity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // onBillingServiceDisconnected only logs, so setupResult keeps its last value and later
        // requests still run against it.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, "Setup finished: " + billingResult.getResponseCode());
                // Set before the loop, so a held request that calls whenConnected again runs at
                // once instead of adding to the list being iterated.
                setupResult = billingResult;
                for (Runnable request : pending) {
                    request.run();
                }
                pending.clear();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "Disconnected");
            }
        });
    }

    /**
     * Null setupResult means setup has not answered yet; after that, requests run directly on the
     * caller's thread.
     */
    private void whenConnected(Runnable request) {
        if (setupResult == null) pending.add(request);
        else request.run();
    }

    /**
     * Precondition: setupResult is non-null, which holds only inside a request run by
     * whenConnected.
     */
    private boolean isConnected() {
        return setupResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public void querySkuDetailsAsync(ProductDetailsResponseListener listener) {
        whenConnected(() -> {
            // A failed setup is passed on as the response itself, so the caller reads the failure
            // from its response code.
            if (!isConnected()) {
                listener.onProductDetailsResponse(setupResult, new ArrayList<>());
                return;
            }
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : SUBSCRIPTIONS) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
            }
            billingClient.queryProductDetailsAsync(
                    QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
        });
    }

    public void getPurchases(PurchasesResponseListener listener) {
        whenConnected(() -> {
            if (!isConnected()) {
                listener.onQueryPurchasesResponse(setupResult, new ArrayList<>());
                return;
            }
            // Asks for subscriptions only, matching the product type used in querySkuDetailsAsync.
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), listener);
        });
    }

    public void startPurchaseFlow(ProductDetails productDetails) {
        whenConnected(() -> {
            // Precondition: productDetails must carry at least one subscription offer; the first
            // offer's token is used, whatever the others are.
            String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(offerToken)
                                    .build()))
                    .build();
            // The returned result is not read; the outcome arrives through onPurchasesUpdated.
            billingClient.launchBillingFlow(activity, params);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i(TAG, "Purchases updated: " + billingResult.getResponseCode());
        // A non-OK code, such as a cancelled purchase, or a null list changes nothing.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;
        for (Purchase purchase : purchases) {
            // Only PURCHASED counts, so PENDING purchases allowed by enablePendingPurchases are
            // ignored; the return means at most one restart per callback.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Common.restartApp(activity);
                return;
            }
        }
    }
}

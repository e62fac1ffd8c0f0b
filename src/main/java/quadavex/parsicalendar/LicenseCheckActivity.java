/*
 * Decides whether the user is licensed and routes to the matching main screen. With no internet it
 * trusts the licence flag and expiry last saved in preferences. Online it first asks
 * Filer.bypassBilling for an expiry timestamp. If that call fails or its answer can't be parsed,
 * it falls back to Play Billing: it loads product details, then purchases, and works out an expiry
 * from the first purchased item. Every path ends in licenseToUse, which stores the outcome in
 * Common and in preferences and then launches the next activity.
 */
package quadavex.parsicalendar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.volley.VolleyError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import quadavex.billing.BillingManager;

public class LicenseCheckActivity extends BaseAppCompatActivity {
    private final String TAG = LicenseCheckActivity.class.getSimpleName();
    private BillingManager mBillingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_check);
        // ContextCompat.startForegroundService uses startForegroundService on API 26 and later and
        // startService below that.
        ContextCompat.startForegroundService(this, new Intent(this, ForegroundService.class));
        initBillingManager();
        Common.setColor(background, findViewById(R.id.loadingMain));
    }
    @Override
    protected boolean returnBack() {
        Common.createOrCancelAlerts(this);
        Common.ParsiCalendar = null;
        finish();
        return true;
    }

    private void initBillingManager() {
        // Common.UserAccount is filled before either path runs, so it is set whether or not the
        // device is online.
        Common.UserAccount = appPreferences.getUserAccount();
        if (!Common.isInternetAvailable()) {
            // Offline, the licence counts only if the stored flag is true and the stored expiry is
            // still in the future; a past expiry gives the unlicensed screen even when the flag is
            // set.
            licenseToUse(appPreferences.isLicensed() && appPreferences.getLicenseExpiry().after(new Date()), appPreferences.getLicenseExpiry() ,appPreferences.getBiller());
        } else {
            Filer.bypassBilling(this, appPreferences.getUserAccount(), new Filer.ApiCallback() {
                @Override
                public void onSuccess(String datetimeString) {
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
                    df.setTimeZone(tz);
                    try {
                        // Formatting and reparsing the current time drops seconds and
                        // milliseconds, so both dates have the same minute precision in UTC. For
                        // example, 10:15:42 becomes 10:15:00 before it is compared with the
                        // server's expiry.
                        Date now = df.parse(df.format(new Date()));
                        Date licenseExpiry = df.parse(datetimeString);
                        licenseToUse(licenseExpiry.after(now), licenseExpiry, "quadavex");
                    } catch (Exception e) {
                        // A timestamp that doesn't match the pattern lands here and moves on to
                        // the Play Billing check.
                        initializeBillingFlow();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    initializeBillingFlow();
                }
            });
        }
    }
    private void initializeBillingFlow() {
        mBillingManager = new BillingManager(this);
        // Purchases are only fetched once product details have loaded successfully, and every
        // product is cached in Common.Products by its id.
        mBillingManager.querySkuDetailsAsync((billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails productDetails : productDetailsList) {
                    Common.Products.put(productDetails.getProductId(), productDetails);
                }
                mBillingManager.getPurchases((billingResult1, list) -> {
                    Common.Purchases = list;
                    Purchase purchase = null;
                    // Only the first purchase in the PURCHASED state is used; pending or other
                    // states are skipped.
                    for (Purchase p : list) {
                        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            purchase = p;
                            break;
                        }
                    }
                    if (purchase != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date(purchase.getPurchaseTime()));
                        Date now = new Date();
                        // The purchase time is moved forward one billing period at a time until it
                        // is no longer before now, which gives the next renewal point. For
                        // example, a monthly purchase made 45 days ago gets two months added, so
                        // the expiry lands about 15 days ahead. Only the first product id of the
                        // purchase picks the period.
                        while (calendar.getTime().before(now)) {
                            switch (purchase.getProducts().get(0)){
                                case "parsicalendar_yearly":
                                    calendar.add(Calendar.YEAR, 1);
                                    break;
                                case "parsicalendar_monthly":
                                    calendar.add(Calendar.MONTH, 1);
                                    break;
                            }
                        }
                        licenseToUse(true, calendar.getTime(), "google");
                    }else {
                        licenseToUse(false, null, "google");
                    }
                });
            } else {
                // When the product query does not return OK, the code waits five seconds and then
                // restarts at initBillingManager, which checks connectivity and the server again.
                try {
                    Thread.sleep(5000);
                    initBillingManager();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        });
    }
    /**
     * The result is written to the Common statics for the running process and to preferences for
     * later offline starts. A null expiry is stored as 0. CLEAR_TASK together with NEW_TASK
     * removes this screen from the task, so back does not return here.
     */
    private void licenseToUse(boolean isLicensed, Date licenseExpiry, String biller){
        Common.IsLicensed = isLicensed;
        Common.Biller = biller;
        Common.LicenseExpiry = licenseExpiry;
        appPreferences.put("pref_isLicensed", isLicensed);
        appPreferences.put("pref_biller", biller);
        appPreferences.put("pref_licenseExpiry", licenseExpiry == null ? 0 : licenseExpiry.getTime());
        Class nextIntent = isLicensed ?  MainActivity.class : MainActivityUnlicensed.class;
        Intent intent = new Intent(getApplicationContext(), nextIntent);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Log.i(TAG, "IsLicensed:" + isLicensed);
    }
}

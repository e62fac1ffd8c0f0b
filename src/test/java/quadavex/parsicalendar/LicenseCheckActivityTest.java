/*
 * Tests how the start-up screen chooses between the licensed and unlicensed main screens. startApp
 * builds it, checks that it starts ForegroundService, waits until it starts an activity and
 * returns that intent. Offline, the stored licence flag and its expiry decide. Online, with the
 * Filer server running, the server's answer and the store's purchases decide, and the stored
 * licence is rewritten to match.
 */
package quadavex.parsicalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LicenseCheckActivityTest extends AppTestBase {

    private Intent startApp() {
        Activity activity = Robolectric.buildActivity(LicenseCheckActivity.class).setup().get();
        assertEquals(ForegroundService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // peek leaves the intent in the queue, so nextActivity can take it afterwards.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return nextActivity(activity);
    }

    @Test
    public void offlineTrustsTheStoredLicence() {
        assertEquals(MainActivityUnlicensed.class.getName(), startApp().getComponent().getClassName());

        setLicensed();
        assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
        assertTrue(Common.IsLicensed);

        // An expiry one day in the past sends the app to the unlicensed screen even though the
        // flag is still set.
        prefs().put("pref_licenseExpiry", System.currentTimeMillis() - 86400000L);
        assertEquals(MainActivityUnlicensed.class.getName(), startApp().getComponent().getClassName());
    }

    @Test
    public void onlineTheLicenceServerRefusesAndTheStoreDecides() throws Exception {
        setNetwork(true);
        startServer();
        setAccount("user@example.com");
        // The stored licence is valid, so the unlicensed result below comes from the online check.
        setLicensed();

        // The licence server refuses and the store has no purchase, so the stored licence is dropped.
        assertEquals(MainActivityUnlicensed.class.getName(), startApp().getComponent().getClassName());
        assertEquals(false, prefs().isLicensed());

        BillingClient.PRODUCTS.add(new ProductDetails("parsicalendar_monthly", "Monthly", "One month", "$1", "offer"));
        // Bought 40 days ago, so a month counted from the purchase would already be past. The
        // expiry asserted below is still after now and less than 32 days ahead.
        long purchased = System.currentTimeMillis() - 40L * 86400000;
        BillingClient.PURCHASES.add(new Purchase(BillingClient.ProductType.SUBS,
                Collections.singletonList("parsicalendar_monthly"), purchased, Purchase.PurchaseState.PURCHASED));
        assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
        assertTrue(prefs().isLicensed());
        assertTrue(prefs().getLicenseExpiry().after(new Date()));
        assertTrue(prefs().getLicenseExpiry().before(new Date(System.currentTimeMillis() + 32L * 86400000)));
        assertEquals("google", prefs().getBiller());
        // The product details the store returned are placed in Common.Products.
        assertEquals("Monthly", Common.Products.get("parsicalendar_monthly").getTitle());
    }
}

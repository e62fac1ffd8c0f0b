/*
 * Tests the screen an unlicensed user gets. It has a day view limited to a few days ahead, locked
 * parts that open a subscription panel, subscription buttons wired to the store, and a contact
 * button that needs an account. start builds the activity and drains every activity it started. It
 * checks that the account picker was among them exactly when no account is stored. billingShown is
 * the sign the panel is up: the billing layout is visible and the main layout is gone.
 */
package quadavex.parsicalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

import quadavex.billing.BillingManager;

public class MainActivityUnlicensedTest extends AppTestBase {

    private MainActivityUnlicensed start() {
        MainActivityUnlicensed activity = Robolectric.buildActivity(MainActivityUnlicensed.class).setup().get();
        idle();
        // Without an account the account picker opens, beside the permission requests.
        boolean accountPicker = false;
        // Draining empties the queue, so later nextActivity calls only see what the test's own
        // actions start.
        for (Intent started = nextActivity(activity); started != null; started = nextActivity(activity)) {
            accountPicker |= "com.google.android.gms.common.account.CHOOSE_ACCOUNT".equals(started.getAction());
        }
        assertEquals(prefs().getUserAccount().isEmpty(), accountPicker);
        return activity;
    }

    private static boolean billingShown(MainActivityUnlicensed activity) {
        return activity.findViewById(R.id.layoutBilling).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.layoutMain).getVisibility() == View.GONE;
    }

    @Test
    public void trialKeepsToTheDaysAroundToday() {
        MainActivityUnlicensed activity = start();
        View next = activity.findViewById(R.id.btnDateR);
        int moves = 0;
        // At the limit the right button is dimmed below full alpha; counting presses until then
        // finds the limit without knowing it in advance.
        while (next.getAlpha() == 1f) {
            next.performClick();
            moves++;
        }
        long ahead = Common.ParsiCalendar.toGregorianInMillis() - System.currentTimeMillis();
        assertEquals(3, moves);
        // Three steps forward from today stay within 3 × 86,400,000 ms = 259,200,000 ms.
        assertTrue(ahead <= 3L * 86400000);
        assertTrue(!billingShown(activity));

        // At the limit the button opens the subscription panel instead of moving on.
        next.performClick();
        // The further press leaves the date where it was, to within a second, allowing for the
        // clock having moved.
        assertEquals(ahead, Common.ParsiCalendar.toGregorianInMillis() - System.currentTimeMillis(), 1000);
        assertTrue(billingShown(activity));
    }

    @Test
    public void lockedPartsOpenTheSubscriptionPanelAndBackClosesIt() {
        // Products are placed straight into Common.Products before start, and the panel shows one
        // row for each.
        Common.Products.put("parsicalendar_monthly", new ProductDetails("parsicalendar_monthly", "Monthly", "One month", "$1", "m"));
        Common.Products.put("parsicalendar_yearly", new ProductDetails("parsicalendar_yearly", "Yearly", "One year", "$10", "y"));
        MainActivityUnlicensed activity = start();
        assertEquals("GAH : Subscription required", ((TextView) activity.findViewById(R.id.txtGah)).getText().toString());

        tap(activity.findViewById(R.id.txtGah));
        assertTrue(billingShown(activity));
        ViewGroup subs = activity.findViewById(R.id.layoutSubs);
        assertEquals(2, subs.getChildCount());
        assertEquals("Monthly", ((TextView) subs.getChildAt(0).findViewById(R.id.txtSubName)).getText().toString());
        assertEquals("$10", ((TextView) subs.getChildAt(1).findViewById(R.id.txtSubPrice)).getText().toString());

        // Back first closes the panel and keeps the activity open.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMain).getVisibility());
        assertTrue(!activity.isFinishing());

        // A locked menu item opens the panel instead of starting a screen.
        shadowOf(activity).clickMenuItem(R.id.menuListEvents);
        assertTrue(billingShown(activity));
        assertNull(nextActivity(activity));
    }

    @Test
    public void subscribeStartsThePurchaseAndAPurchaseRestartsTheApp() {
        ProductDetails monthly = new ProductDetails("parsicalendar_monthly", "Monthly", "One month", "$1", "m");
        Common.Products.put("parsicalendar_monthly", monthly);
        MainActivityUnlicensed activity = start();
        ViewGroup subs = activity.findViewById(R.id.layoutSubs);
        assertEquals(1, subs.getChildCount());

        // The store stand-in ends every purchase flow as cancelled: nothing restarts.
        subs.getChildAt(0).findViewById(R.id.btnSubscribe).performClick();
        assertNull(nextActivity(activity));

        // A separate BillingManager over the same activity reports purchase results; only the OK
        // response below leads to a restart.
        BillingManager billingManager = new BillingManager(activity);
        Purchase purchase = new Purchase(BillingClient.ProductType.SUBS, Collections.singletonList("parsicalendar_monthly"),
                Calendar.getInstance().getTimeInMillis(), Purchase.PurchaseState.PURCHASED);
        // A USER_CANCELED response starts nothing, even when it carries a purchase.
        billingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(),
                Collections.singletonList(purchase));
        assertNull(nextActivity(activity));
        billingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        // An OK response with a purchased subscription goes back through LicenseCheckActivity.
        assertEquals(LicenseCheckActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
    }

    @Test
    public void contactTheDeveloperAsksForAnAccountFirst() {
        MainActivityUnlicensed activity = start();
        // With no account, the button on the main layout asks for an account before any email.
        activity.findViewById(R.id.btnContactDeveloperMain).performClick();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", nextActivity(activity).getAction());

        setAccount("user@example.com");
        // A new activity is built after the account is stored, so start now checks that no account
        // picker opened.
        activity = start();
        activity.findViewById(R.id.btnContactDeveloper).performClick();
        Intent email = nextActivity(activity);
        assertEquals(Intent.ACTION_VIEW, email.getAction());
        // The mailto: VIEW intent is addressed to the app's R.string.email.
        assertTrue(email.getDataString().startsWith("mailto:"));
        assertTrue(email.getDataString().contains("to=" + activity.getString(R.string.email)));
    }
}

/*
 * Gives each Robolectric test a fresh starting point and shared helpers for driving the app.
 * Before each test, newInstall resets the static fields of Common, empties BillingClient's
 * PRODUCTS and PURCHASES lists, removes the filer.url property and writes the hosts file with the
 * network off. After each test, the Filer server is stopped if one was started, and the network is
 * switched off again. Subclasses seed state through prefs, setLicensed, setAccount and addEvent
 * before they build activities. They then move the paused main looper with idle, or with waitFor
 * once work has been posted.
 */
package quadavex.parsicalendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import filer.FilerServer;
import quadavex.database.EventModel;
import quadavex.database.ParsiCalendarDbHelper;

/**
 * Starts each test as a new install: offline, unlicensed, no account, an empty store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Relative path under the working directory; each setNetwork call rewrites the whole file.
     */
    static final File HOSTS = new File("target/hosts");
    /**
     * Set again in newInstall, so every test uses the application of its own run.
     */
    protected Application app;
    /**
     * Stays null unless the test calls startServer; stopServer checks for null before it stops
     * anything.
     */
    protected FilerServer server;

    @Before
    public void newInstall() throws IOException {
        // The static fields of Common are put back to unlicensed, no account, no calendar and no
        // products. This keeps one test's licence or account from being seen by the next.
        app = RuntimeEnvironment.getApplication();
        Common.ParsiCalendar = null;
        Common.IsLicensed = false;
        Common.Biller = "google";
        Common.UserAccount = "";
        Common.LicenseExpiry = null;
        Common.Products = new Hashtable<>();
        BillingClient.PRODUCTS.clear();
        BillingClient.PURCHASES.clear();
        // Once this is cleared, a test that never calls startServer has no Filer address set.
        System.clearProperty("filer.url");
        setNetwork(false);
    }

    @After
    public void stopServer() throws IOException {
        // Only a server this test started is stopped; the network is switched off in every case.
        if (server != null) server.stop();
        setNetwork(false);
    }

    /** With the network on, google.com resolves, so Common.isInternetAvailable says yes. */
    static void setNetwork(boolean available) throws IOException {
        // FileWriter truncates the file, so it holds exactly one or two lines. try-with-resources
        // closes and flushes it before the method returns.
        try (FileWriter writer = new FileWriter(HOSTS)) {
            writer.write("127.0.0.1 localhost\n" + (available ? "127.0.0.1 google.com\n" : ""));
        }
    }

    /** Starts the Filer stand-in and points Filer at it. */
    void startServer() throws IOException {
        // Port 0 lets the server take any free port; getPort then reports that port, so the
        // property names the real one.
        server = new FilerServer(0);
        System.setProperty("filer.url", "http://127.0.0.1:" + server.getPort() + "/filer");
    }

    AppPreferences prefs() {
        // Each call makes a new AppPreferences over the test application; put returns it, which
        // allows the chained calls below.
        return new AppPreferences(app);
    }

    void setLicensed() {
        // The expiry is now plus 30 days (30 × 86,400,000 ms = 2,592,000,000 ms). Both the stored
        // flag and Common.IsLicensed are set, so code that reads either one sees a licence.
        prefs().put("pref_isLicensed", true).put("pref_licenseExpiry", System.currentTimeMillis() + 30L * 86400000);
        Common.IsLicensed = true;
    }

    void setAccount(String account) {
        // Storing the account also marks the first run as done.
        prefs().put("pref_userAccount", account).put("pref_firstRun", false);
    }

    ParsiCalendarDbHelper db() {
        // Each call opens a new helper; a caller that keeps one should close it, as addEvent does.
        return new ParsiCalendarDbHelper(app);
    }

    void addEvent(String details, int type, int frequency, int mah, int roj, int hour, int minute) {
        ParsiCalendarDbHelper db = db();
        // The details are passed as both the first and second EventModel argument.
        // MainActivityTest reads the details text back from EXTRA_EVENT_ID, so the same text also
        // serves as the event's id.
        db.addEventIfNotExists(new EventModel(details, details, type, frequency, mah, roj, hour, minute));
        db.close();
    }

    static void idle() {
        // Runs the tasks already queued on the paused main looper; it does not wait for other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) {
        // Ten-second limit. Each pass runs the looper, checks the condition, then sleeps 20 ms, so
        // there are at most about 500 checks.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test error instead of being ignored.
                throw new RuntimeException(e);
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The next activity the app started. */
    static Intent nextActivity(Activity activity) {
        // Takes the intent off the shadow's queue, so each call returns the next one, and null
        // once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lays a list out tall enough that every row has its view. */
    static RecyclerView layout(RecyclerView list) {
        // Unspecified measure specs, then a 1000 by 20000 px frame. A RecyclerView binds only the
        // rows that fit, so this height is what lets findViewHolderForAdapterPosition return a
        // holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    static void tap(View view) {
        // Starts and ends at (10,10) over 50 ms, so there is no movement to be read as a swipe.
        touch(view, 10, 10, 10, 10, 50);
    }

    /** A fling to the left across the view, as a finger would make it. */
    static void swipeLeft(View view) {
        // Goes from x=400 to x=50 at y=20 in 100 ms, which is 350 px to the left.
        touch(view, 400, 20, 50, 20, 100);
    }

    private static void touch(View view, float fromX, float fromY, float toX, float toY, long duration) {
        // Every event shares one down time, which ties the moves and the up to this one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Four moves at each fifth of the path and of the duration. For swipeLeft they fall at
        // x=330, 260, 190 and 120, at +20, +40, +60 and +80 ms. The up then lands at x=50, +100
        // ms.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + duration * i / 5, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + duration, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}

/*
 * Robolectric tests of the app's reminders and home-screen widgets. They cover the alarms that
 * Common.createOrCancelAlerts schedules, the three alert receivers (called directly through
 * onReceive, with the posted notifications read back from the shadow NotificationManager), the
 * cloud backup made by the daily receiver, the foreground service and both widgets. Dates come
 * from the device clock through today(), so the expected titles are computed rather than fixed.
 */
package quadavex.parsicalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;

public class NotificationsAndWidgetsTest extends AppTestBase {

    /**
     * Each call builds a new Shenshai calendar for the current moment. Because of this, the
     * nextDay call that makes tomorrow does not act on the object held as today.
     */
    private ParsiCalendar today() throws Exception {
        return new ParsiCalendar(ParsiCalendarType.SHENSHAI).goToGregorianDate(Calendar.getInstance());
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        // The titles come back in the order the shadow manager returns the notifications, and a
        // notification without a title adds null.
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void alarmsAreSetWhenLicensedAndCancelledWhenNot() {
        // There are two events, at 07:30 and 19:00, and each gets its own AlertReceiverEvent alarm
        // keyed by its hour.
        addEvent("Morning prayer", 0, 0, 1, 1, 7, 30);
        addEvent("Evening prayer", 2, 1, 1, 1, 19, 0);
        Common.IsLicensed = true;
        Common.createOrCancelAlerts(app);
        // The daily roj at 06:00, tomorrow's events at 10:00 and one for each event's time.
        waitFor(() -> alarms().size() == 4);
        List<String> receivers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Each key is the receiver's short class name, which starts with a dot because the
            // class is in the app's package, followed by its EXTRA_HOUR; an alarm without that
            // extra shows -1.
            receivers.add(intent.getComponent().getShortClassName() + " " + intent.getIntExtra("EXTRA_HOUR", -1));
        }
        // The whole list is passed as the failure message so that a mismatch shows every scheduled
        // alarm.
        assertTrue(receivers.toString(), receivers.contains(".AlertReceiverDailyRoj 6"));
        assertTrue(receivers.toString(), receivers.contains(".AlertReceiverTomorrowEvents 10"));
        assertTrue(receivers.toString(), receivers.contains(".AlertReceiverEvent 7"));
        assertTrue(receivers.toString(), receivers.contains(".AlertReceiverEvent 19"));

        // Unlicensed, the event alarms go and only the daily roj stays.
        Common.IsLicensed = false;
        Common.createOrCancelAlerts(app);
        // Cancelling is polled just as scheduling was, and the single alarm left must point at
        // AlertReceiverDailyRoj.
        waitFor(() -> alarms().size() == 1);
        assertEquals(AlertReceiverDailyRoj.class.getName(),
                shadowOf(alarms().get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void eachReceiverNotifiesItsDay() throws Exception {
        setLicensed();
        ParsiCalendar today = today();
        ParsiCalendar tomorrow = today().nextDay();
        addEvent("Jashan now", 0, 0, today.get(ParsiCalendar.MAH), today.get(ParsiCalendar.ROJ), 9, 15);
        // The "Birthday" event is given tomorrow's Gregorian MONTH and DATE rather than its mah
        // and roj, and AlertReceiverTomorrowEvents finds it that way.
        addEvent("Birthday", 3, 0, tomorrow.get(ParsiCalendar.MONTH), tomorrow.get(ParsiCalendar.DATE), 8, 0);

        new AlertReceiverDailyRoj().onReceive(app, new Intent(app, AlertReceiverDailyRoj.class));
        // The daily title has the form "<mah> mah, <roj> roj" for today in the Shenshai calendar.
        assertEquals(today.getMahName() + " mah, " + today.getRojName() + " roj", notificationTitles().get(0));

        // The event receiver picks the event whose time matches the EXTRA_HOUR and EXTRA_MINUTE of
        // the intent, here 9:15, which is "Jashan now".
        new AlertReceiverEvent().onReceive(app, new Intent().putExtra("EXTRA_HOUR", 9).putExtra("EXTRA_MINUTE", 15));
        assertTrue(notificationTitles().toString(), notificationTitles().contains("Jashan now"));

        new AlertReceiverTomorrowEvents().onReceive(app, new Intent());
        assertTrue(notificationTitles().toString(), notificationTitles().contains("Tomorrow is Birthday"));
        // Each of the three receivers has posted exactly one notification by this point.
        assertEquals(3, notificationTitles().size());

        // With the setting off, the daily roj is not shown.
        prefs().put("pref_notifyToday", false);
        new AlertReceiverDailyRoj().onReceive(app, new Intent());
        // With pref_notifyToday false, the daily receiver posts nothing, so the count stays at 3.
        assertEquals(3, notificationTitles().size());
    }

    @Test
    public void theDailyAlarmBacksUpTheEvents() throws Exception {
        startServer();
        setAccount("user@example.com");
        addEvent("Navroz", 0, 0, 1, 1, 10, 0);
        // The daily receiver uploads the events under the stored account, and the wait polls the
        // local server until events.csv appears.
        new AlertReceiverDailyRoj().onReceive(app, new Intent());
        waitFor(() -> server.get("user@example.com", "events.csv") != null);
    }

    @Test
    public void foregroundServiceShowsTodayAndStopsUnlessAllowed() throws Exception {
        // The arguments to startCommand are the flags (0) and the start id (1). Without
        // pref_allowService, the service still posts its "<roj> roj" foreground notification and
        // then stops itself; with the preference true, it keeps running.
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(today().getRojName() + " roj", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        prefs().put("pref_allowService", true);
        controller = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        assertTrue(!shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void widgetsShowTodayWhenLicensedAndOpenTheApp() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Before licensing, the roj widget shows its layout_denial view and the events widget
        // shows the subscribeToUseWidget text.
        int denied = shadowOf(manager).createWidgets(WidgetRojMah.class, R.layout.widget_roj_mah, 1)[0];
        assertTrue(shadowOf(manager).getViewFor(denied).findViewById(R.id.layout_denial) != null);
        int deniedEvents = shadowOf(manager).createWidgets(WidgetEvents.class, R.layout.widget_events, 1)[0];
        assertEquals(app.getString(R.string.subscribeToUseWidget),
                ((TextView) shadowOf(manager).getViewFor(deniedEvents).findViewById(R.id.txtEvents)).getText().toString());

        setLicensed();
        ParsiCalendar today = today();
        addEvent("Jashan", 0, 0, today.get(ParsiCalendar.MAH), today.get(ParsiCalendar.ROJ), 10, 0);
        // After licensing, updateWidgets redraws the same widget ids, which is why the ids named
        // denied and deniedEvents are read again.
        Common.updateWidgets(app);
        View rojMah = shadowOf(manager).getViewFor(denied);
        // During the Gatha (mah 13) the roj name gets no " roj" suffix, so the expected text is,
        // for example, "Ahunavad" rather than "Avan roj".
        String suffix = today.get(ParsiCalendar.MAH) == 13 ? "" : " roj";
        assertEquals(today.getRojName() + suffix, ((TextView) rojMah.findViewById(R.id.txtRoj)).getText().toString());
        assertEquals(View.GONE, rojMah.findViewById(R.id.progressBar).getVisibility());
        assertEquals("\u2022 Jashan",
                ((TextView) shadowOf(manager).getViewFor(deniedEvents).findViewById(R.id.txtEvents)).getText().toString());

        // Tapping the roj widget opens LicenseCheckActivity, the screen that StartApp uses as the
        // launcher.
        rojMah.findViewById(R.id.layout_rojmah).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LicenseCheckActivity.class.getName(), started.getComponent().getClassName());
    }
}

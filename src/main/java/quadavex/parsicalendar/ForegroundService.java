/*
 * Keeps a foreground notification showing today's day and month names in the user's chosen
 * calendar, and refreshes alarms and widgets on each start. Each start command reads preferences,
 * converts the current date, posts the notification, then schedules or cancels event alerts by
 * license state before optionally stopping itself.
 */
package quadavex.parsicalendar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiDateException;

public class ForegroundService extends Service {
    private String TAG = "ForegroundService";

    @Override
    public void onCreate() {
        Log.i(TAG, "Creating...");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Starting...");
        AppPreferences appPreferences = new AppPreferences(this);
        ParsiCalendar todayDate = null;
        try {
            // Converts the device's current Gregorian date into the calendar type stored in
            // preferences.
            todayDate = new ParsiCalendar(appPreferences.getCalendarType());
            todayDate.goToGregorianDate(Calendar.getInstance());
        } catch (ParsiDateException e){
            e.printStackTrace();
        }
        startForeground(1, Common.getNotification(this,
                todayDate.getRojName() + " roj",
                todayDate.getMahName() + " mah",
                "service_notifications", false));

        if (appPreferences.isLicensed()) {
            Log.i(TAG, "Licensed, creating events");
            Common.createAlertDailyRoj(this);
            Common.createAlertTomorrowEvents(this);
            Common.createAlertForAllEvents(this);
        } else {
            Log.i(TAG, "Not licensed, canceling events");
            Common.cancelAlertForAllEvents(this);
        }

        // Stopping comes after the alerts are set, so alarms stay scheduled even when the service
        // is disallowed, and widgets are still refreshed.
        if(!appPreferences.allowService()){
            Log.i(TAG, "Stopping...");
            stopSelf();
        }
        Common.updateWidgets(this);
        // Asks the system to recreate the service after it is killed, which runs this method
        // again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Handles an alarm broadcast that warns about the next day's events. If the user is licensed and
 * pre-event notifications are on, it sets four calendars to today and moves each forward one day.
 * It then collects the events matching each calendar's month and day, and posts one notification
 * per event. Unlike the same-time alert, the queries pass only the month and the day, with no hour
 * or minute. A partial wake lock covers the work. The hour and minute from the intent go back to
 * Common.createAlert with this receiver's class, so the alarm keeps repeating.
 */
package quadavex.parsicalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import quadavex.database.EventModel;
import quadavex.database.ParsiCalendarDbHelper;
import quadavex.library.CalendarValue;
import quadavex.library.Frequency;
import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;
import quadavex.library.ParsiDateException;

public class AlertReceiverTomorrowEvents extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AlertReceiverTomorrow", "Received");

        // Left null if the lock can't be obtained, so the release at the end is still attempted.
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "parsiCalendar:wakeLock");
            // The timeout lets the lock lapse on its own after ten minutes if the release is never
            // reached.
            wl.acquire(10 * 60 * 1000L /*10 minutes*/);
        } catch (Exception exc) {
        }

        AppPreferences appPreferences = new AppPreferences(context);

        ParsiCalendar shenshai = null;
        ParsiCalendar fasli = null;
        ParsiCalendar kadmi = null;
        ParsiCalendar english = null;

        // These default to 10:00 and are used only to create the next alert; they do not filter
        // events here.
        int hour = intent.getIntExtra("EXTRA_HOUR", 10);
        int minutes = intent.getIntExtra("EXTRA_MINUTE", 0);

        // Both the licence flag and the pre-event preference must be true. The identical check
        // below means the calendars are only used when this block has built them.
        if (appPreferences.isLicensed() && appPreferences.isNotifyPreEvents()) {
            try {
                shenshai = new ParsiCalendar(ParsiCalendarType.SHENSHAI);
                fasli = new ParsiCalendar(ParsiCalendarType.FASLI);
                kadmi = new ParsiCalendar(ParsiCalendarType.KADMI);
                english = new ParsiCalendar(ParsiCalendarType.ENGLISH);
                shenshai.goToGregorianDate(Calendar.getInstance());
                fasli.goToGregorianDate(Calendar.getInstance());
                kadmi.goToGregorianDate(Calendar.getInstance());
                english.goToGregorianDate(Calendar.getInstance());
            } catch (ParsiDateException e) {
                e.printStackTrace();
            }
        }

        if (appPreferences.isLicensed() && appPreferences.isNotifyPreEvents()) {
            ArrayList<EventModel> eventsList = new ArrayList<>();

            // Each calendar is moved one day forward from today in its own reckoning before its
            // month and day are read, so the queries target tomorrow.
            shenshai.nextDay();
            fasli.nextDay();
            kadmi.nextDay();
            english.nextDay();

            ParsiCalendarDbHelper dbHelper = new ParsiCalendarDbHelper(context);
            // This getEvents overload takes only the calendar type, the month and the day.
            eventsList.addAll(dbHelper.getEvents(ParsiCalendarType.SHENSHAI, shenshai.get(ParsiCalendar.MAH), shenshai.get(ParsiCalendar.ROJ)));
            eventsList.addAll(dbHelper.getEvents(ParsiCalendarType.FASLI, fasli.get(ParsiCalendar.MAH), fasli.get(ParsiCalendar.ROJ)));
            eventsList.addAll(dbHelper.getEvents(ParsiCalendarType.KADMI, kadmi.get(ParsiCalendar.MAH), kadmi.get(ParsiCalendar.ROJ)));
            eventsList.addAll(dbHelper.getEvents(ParsiCalendarType.ENGLISH, english.get(ParsiCalendar.MONTH), english.get(ParsiCalendar.DATE)));
            // The helper is closed once all four result sets are in the list.
            dbHelper.close();

            // "Tomorrow" is passed as the day word that the titles are built from.
            showNotification(context, eventsList, "Tomorrow");
        }

        //region Create a new alarm in the calculated time later
        Common.createAlert(context, hour, minutes, this.getClass());
        //endregion

        try {
            // If wl is null because getting the lock threw, the exception raised here is
            // swallowed.
            wl.release();
        } catch (Exception exc) {
        }
    }

    /**
     * Formats the date and calendar lines in the same way as the same-time alert. Only the title
     * wording differs, and it is built from day.
     */
    private void showNotification(Context context, ArrayList<EventModel> eventsList, String day) {
        for (EventModel event : eventsList) {
            String frequency = "";
            String date = "";
            if (event.getFrequency() == Frequency.YEARLY.getValue()) {
                frequency = "yearly";
                date = event.getCalendarType() == ParsiCalendarType.ENGLISH.getValue() ?
                        CalendarValue.MONTH[event.getMah()] + ", " + event.getRoj() :
                        CalendarValue.MAH[event.getMah()] + " mah, " + CalendarValue.ROJ[event.getRoj()] + " roj";
            } else {
                frequency = "monthly";
                date = event.getCalendarType() == ParsiCalendarType.ENGLISH.getValue() ?
                        event.getRoj() + "" :
                        (CalendarValue.ROJ[event.getRoj()] + " roj");
            }
            String calendar = ParsiCalendarType.valueOf(event.getCalendarType()) + " (" + frequency + ")";
            // With "Tomorrow" as day, a null or empty details gives "Tomorrow's reminder", and
            // details "Navroz" gives "Tomorrow is Navroz".
            Common.showNotification(context, (event.getDetails() == null || event.getDetails().isEmpty()) ? day + "'s reminder" : day + " is " + event.getDetails(), date + "<br/>" + calendar);
        }
    }
}

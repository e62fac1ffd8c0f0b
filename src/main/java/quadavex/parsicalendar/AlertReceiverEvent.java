/*
 * Handles an alarm broadcast for a given hour and minute. When event notifications are on, it sets
 * four calendars (Shenshai, Fasli, Kadmi, English) to the current date. It then asks the database
 * for events that match each calendar's month and day at that time, and posts one notification per
 * event. A partial wake lock is held while this runs. Whether or not anything was shown, it then
 * passes the same hour, the same minute and this receiver's class to Common.createAlert, so the
 * alarm chain goes on.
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

public class AlertReceiverEvent extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AlertReceiverEvent", "Received");

        // Starts as null so that the release step at the end still runs even if getting the lock
        // threw.
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "parsiCalendar:wakeLock");
            // A timed acquire releases itself after ten minutes, even if the release at the end is
            // never reached.
            wl.acquire(10 * 60 * 1000L /*10 minutes*/);
        } catch (Exception exc) {
        }

        AppPreferences appPreferences = new AppPreferences(context);

        ParsiCalendar shenshai = null;
        ParsiCalendar fasli = null;
        ParsiCalendar kadmi = null;
        ParsiCalendar english = null;

        // With no extras, the time defaults to 10:00. The same hour and minute select the due
        // events and are handed on unchanged when the next alert is created.
        int hour = intent.getIntExtra("EXTRA_HOUR", 10);
        int minutes = intent.getIntExtra("EXTRA_MINUTE", 0);

        Log.i("AlertReceiverEvent", "Received: " + hour + ":" + minutes);

        // The calendars are built only under this flag. The query block below checks the same
        // flag, so when notifications are off they stay null and are never read.
        if (appPreferences.isNotifyEvents()) {
            try {
                shenshai = new ParsiCalendar(ParsiCalendarType.SHENSHAI);
                fasli = new ParsiCalendar(ParsiCalendarType.FASLI);
                kadmi = new ParsiCalendar(ParsiCalendarType.KADMI);
                english = new ParsiCalendar(ParsiCalendarType.ENGLISH);
                // Each calendar gets its own Calendar.getInstance(), so all four describe the
                // present moment, each in its own reckoning.
                shenshai.goToGregorianDate(Calendar.getInstance());
                fasli.goToGregorianDate(Calendar.getInstance());
                kadmi.goToGregorianDate(Calendar.getInstance());
                english.goToGregorianDate(Calendar.getInstance());
            } catch (ParsiDateException e) {
                e.printStackTrace();
            }
        }

        ArrayList<EventModel> eventsList = new ArrayList<>();

        if (appPreferences.isNotifyEvents()) {
            ParsiCalendarDbHelper dbHelper = new ParsiCalendarDbHelper(context);
            // Each calendar type is queried with its own mah and roj (month and date for
            // English), so one alarm can collect events from several calendars.
            eventsList.addAll(dbHelper.getEvents(ParsiCalendarType.SHENSHAI, shenshai.get(ParsiCalendar.MAH), shenshai.get(ParsiCalendar.ROJ), hour, minutes));
            eventsList.addAll(dbHelper.getEvents(ParsiCalendarType.FASLI, fasli.get(ParsiCalendar.MAH), fasli.get(ParsiCalendar.ROJ), hour, minutes));
            eventsList.addAll(dbHelper.getEvents(ParsiCalendarType.KADMI, kadmi.get(ParsiCalendar.MAH), kadmi.get(ParsiCalendar.ROJ), hour, minutes));
            eventsList.addAll(dbHelper.getEvents(ParsiCalendarType.ENGLISH, english.get(ParsiCalendar.MONTH), english.get(ParsiCalendar.DATE), hour, minutes));
            // The helper is closed before formatting starts, because the list already holds all
            // the rows it needs.
            dbHelper.close();

            // Events from all four calendars share one list, so one alarm gives one notification
            // per matching event, whatever its calendar.
            showNotification(context, eventsList);
        }

        //region create a new alarm in the calculated time later
        Common.createAlert(context, hour, minutes, this.getClass());
        //endregion

        try {
            // If getting the lock failed, wl is still null, and the exception raised here is
            // swallowed by the empty catch.
            wl.release();
        } catch (Exception exc) {
        }
    }

    /**
     * Builds one notification per event. The title is the event's details, and the body is a date
     * line and a calendar line joined by "<br/>".
     */
    private void showNotification(Context context, ArrayList<EventModel> eventsList) {
        for (EventModel event : eventsList) {
            String title = event.getDetails();
            String date = "";
            String frequency = "yearly";
            // Yearly events show a month and a day. For English events the month is looked up as a
            // name in CalendarValue.MONTH and the day is printed as a number, so month index m and
            // day 5 give "MONTH[m], 5". For Parsi calendars both mah and roj are looked up in
            // CalendarValue.MAH and CalendarValue.ROJ.
            if (event.getFrequency() == Frequency.YEARLY.getValue()) {
                date = event.getCalendarType() == ParsiCalendarType.ENGLISH.getValue() ?
                        CalendarValue.MONTH[event.getMah()] + ", " + event.getRoj() :
                        CalendarValue.MAH[event.getMah()] + " mah, " + CalendarValue.ROJ[event.getRoj()] + " roj";
            } else {
                // Any frequency other than yearly is labelled monthly and shows only the day: a
                // number for English, a roj name for the others.
                frequency = "monthly";
                date = event.getCalendarType() == ParsiCalendarType.ENGLISH.getValue() ?
                        event.getRoj() + "" :
                        (CalendarValue.ROJ[event.getRoj()] + " roj");
            }
            // The string form of the event's calendar type, followed by "(yearly)" or "(monthly)".
            String calendar = ParsiCalendarType.valueOf(event.getCalendarType()) + " (" + frequency + ")";
            Common.showNotification(context, title, date + "<br/>" + calendar);
        }
    }
}

/*
 * Handles the daily alarm. It holds a partial wake lock and posts today's mah and roj when the
 * notify-today preference is on. It then schedules this receiver again at the hour and minute it
 * was given, refreshes event alerts and backs up events before releasing the lock.
 */
package quadavex.parsicalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiDateException;

public class AlertReceiverDailyRoj extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {

		Log.i("AlertReceiverDailyRoj", "Received");

		PowerManager.WakeLock wl = null;

		try {

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "parsiCalendar:wakeLock");
			// The lock expires after ten minutes even if release is never reached; any failure
			// getting it is ignored.
			wl.acquire(10 * 60 * 1000L /*10 minutes*/);

		} catch (Exception ex) {

		}

		AppPreferences appPreferences = new AppPreferences(context);

		// Missing time extras default to 06:00, and the same time is passed on when rescheduling.
		int hour = intent.getIntExtra("EXTRA_HOUR", 6);
		int minute = intent.getIntExtra("EXTRA_MINUTE", 0);

		if (appPreferences.isNotifyToday()) {

			try {

				// Today is converted in the user's preferred calendar type. A conversion failure
				// is only logged, and the scheduling below still runs.
				ParsiCalendar parsiCalendar = new ParsiCalendar(appPreferences.getCalendarType());
				parsiCalendar.goToGregorianDate(Calendar.getInstance());

				Common.showNotification(context,
						"" + parsiCalendar.getMahName() + " mah, " + parsiCalendar.getRojName() + " roj",
						parsiCalendar.getCalendarType().toString());

			} catch (ParsiDateException e) {

				e.printStackTrace();
			}
		}

		// Schedule the next daily alert at the given time
		Common.createAlert(context, hour, minute, this.getClass());

		// Add or remove alert of event
		Common.createOrCancelAlerts(context);

		Filer.backupEvents(context, appPreferences.getUserAccount());

		try {

			wl.release();

		} catch(Exception ex) {

		}

	}

}

/*
 * Shared static helpers and app-wide state for the calendar app. They cover toolbars, spinners and
 * loading indicators, launching screens with the current date, daily and per-event alarms,
 * notifications, sharing, CSV export, and backup and restore of events. Process-wide fields such
 * as IsLicensed, ParsiCalendar and UserAccount are read here and set from outside this class.
 * createOrCancelAlerts is the main entry after events change: it schedules or cancels alarms
 * through createOrCancelAlert and then refreshes the widgets. Backup, restore and sharing all go
 * through eventToString and stringToEvent, a seven-field comma-separated line.
 */
package quadavex.parsicalendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import quadavex.database.EventModel;
import quadavex.database.ParsiCalendarDbHelper;
import quadavex.library.CalendarValue;
import quadavex.library.Frequency;
import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;

public class Common {
    /**
     * Default notification channel. showNotification always posts on it, and getNotification makes
     * any other channel passed to it silent and minimum importance.
     */
    private static final String CHANNEL_ID = "personal_notifications";
    /**
     * Request codes passed to startActivityForResult, so that onActivityResult can tell which
     * launched screen or file picker returned. Each value is distinct.
     */
    public static final int REQUEST_CODE_ADD_EVENT_ACTIVITY = 1001;
    public static final int REQUEST_CODE_EVENTS_ACTIVITY = 1002;
    public static final int REQUEST_CODE_SETTINGS_ACTIVITY = 1003;
    public static final int REQUEST_CODE_ABOUT_ACTIVITY = 1004;
    public static final int REQUEST_CODE_FILE_OPEN = 1005;
    public static final int REQUEST_CODE_MONTH_ACTIVITY = 1006;
    public static final int REQUEST_CODE_FILE_SAVE = 1007;
    /**
     * Process-wide license, purchase and account state held in static fields, so it lasts only as
     * long as the process. Within this class only UserAccount (email subject) and IsLicensed
     * (alerts and web page folder) are read.
     */
    public static Date LicenseExpiry;
    public static List<Purchase> Purchases;
    public static String Biller = "google";
    public static String UserAccount = "";
    public static boolean IsInForeground;

    /**
     * Kept apart from the 1001–1007 range so that an account picker result cannot be confused with
     * a screen result.
     */
    public static final int REQUEST_CODE_ACCOUNT_PICKER= 2001;
    /**
     * Decides whether createOrCancelAlerts schedules or cancels alarms, and which web folder
     * loadWebView reads from.
     */
    public static boolean IsLicensed;
    /**
     * Current calendar date used as the fallback date in startActivity. While it is null, no date
     * extras are passed to the started screen.
     */
    public static ParsiCalendar ParsiCalendar;
    /**
     * Product details keyed by a string, presumably filled from the billing library elsewhere;
     * nothing in this class reads or writes it.
     */
    public static Dictionary<String, ProductDetails> Products = new Hashtable<String, ProductDetails>();

    /**
     * Starts LicenseCheckActivity as the root of a fresh task; CLEAR_TASK removes every activity
     * already on the back stack, so the app starts over from the license check.
     */
    public static void restartApp(Context context) {
        Intent intent = new Intent(context, LicenseCheckActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void addToolbar(AppCompatActivity activity, String title) {
        addToolbar(activity, title, true);
    }

    /**
     * Needs a layout with a view of id toolbar. Pages with a back button get the up arrow; the
     * home page (showBackButton false) gets the logo instead. An empty title leaves the default
     * title and only widens its start margin.
     */
    public static void addToolbar(AppCompatActivity activity, String title, boolean showBackButton) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // adjust title position if no title
        if(title.isEmpty()) { // adjust title spacing
            // The margin is in pixels and applies only to an empty title, leaving room in place of
            // the text.
            toolbar.setTitleMarginStart(70);
        }

        // set logo if home page
        if(!showBackButton) {
            toolbar.setLogo(R.mipmap.logo);

            // double space for logo margin
            if(!title.isEmpty()){
                // Two leading spaces keep the title text off the logo drawn just before it.
                toolbar.setTitle("  " + title);
            }
        }

        // The toolbar must be set as the support action bar first, or getSupportActionBar would
        // return null on the next line.
        activity.setSupportActionBar(toolbar);
        ActionBar actionbar = activity.getSupportActionBar();

        // double space for logo margin
        if(!title.isEmpty()){
            // The action bar title is set again with the same two-space prefix, for every page
            // with a non-empty title, whether or not it shows a logo.
            actionbar.setTitle("  " + title);
        }

        actionbar.setDisplayHomeAsUpEnabled(showBackButton);
    }
    /**
     * Adds the same two-space prefix as addToolbar, even when the title is empty, so titles line
     * up across pages.
     */
    public static void setToolbarTitle(Activity activity, String title) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        title = "  " + title;
        toolbar.setTitle(title);
    }

    /**
     * Binds the strings to the spinner and selects index. With removeFirst, the first entry is
     * removed from the caller's list itself, so it is gone for the caller too and the index counts
     * from the second original entry.
     */
    public static void loadSpinnerItems(Context context, Spinner spinner, ArrayList<String> spinnerArray, int index, boolean removeFirst){
        if(removeFirst) spinnerArray.remove(0);
        ArrayAdapter<String> aa = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerArray);

        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(aa);
        // An index past the end falls back to 0. For example, 12 items with removeFirst leave 11,
        // so index 11 selects item 0. A negative index is passed through unchanged.
        spinner.setSelection((index >= spinnerArray.size())? 0 : index);
    }

    public static void loadSpinnerItems(Context context, Spinner spinner, String[] spinnerItems, int index, boolean removeFirst){
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and its
        // remove(0) would throw when removeFirst is set.
        ArrayList<String> spinnerArray = new ArrayList<String>(Arrays.asList(spinnerItems));
        loadSpinnerItems(context, spinner, spinnerArray, index, removeFirst);
    }

    /**
     * Any exception is swallowed, so on a layout with no view of id loading (findViewById returns
     * null) this and loadingEnd do nothing.
     */
    public static void loadingStart(Activity activity) {
        try {
            activity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } catch (Exception ignored) { }
    }
    public static void loadingEnd(Activity activity) {
        try {
            activity.findViewById(R.id.loading).setVisibility(View.GONE);
        } catch (Exception ignored) { }
    }

    /**
     * Launches screen c for a result, passing the calendar type, sal, mah, roj and Gregorian date
     * as extras. Each value is taken from the current activity's intent when present, so a chosen
     * date carries through a chain of screens.
     */
    public static boolean startActivity(Activity activity, Class c, int requestCode) {
        Intent intent = activity.getIntent();
        Intent mIntent = new Intent(activity.getApplicationContext(), c);
        if(ParsiCalendar != null) {
            // The fallback value comes from the global ParsiCalendar. If that is null, no extras
            // are added and the new screen gets none.
            mIntent.putExtra("EXTRA_CALENDAR_TYPE", intent.getIntExtra("EXTRA_CALENDAR_TYPE", ParsiCalendar.getCalendarType().getValue()));
            mIntent.putExtra("EXTRA_SAL", intent.getIntExtra("EXTRA_SAL", Common.ParsiCalendar.get(quadavex.library.ParsiCalendar.SAL)));
            mIntent.putExtra("EXTRA_MAH", intent.getIntExtra("EXTRA_MAH", Common.ParsiCalendar.get(quadavex.library.ParsiCalendar.MAH)));
            mIntent.putExtra("EXTRA_ROJ", intent.getIntExtra("EXTRA_ROJ", Common.ParsiCalendar.get(quadavex.library.ParsiCalendar.ROJ)));
            mIntent.putExtra("EXTRA_DATE", intent.getLongExtra("EXTRA_DATE", Common.ParsiCalendar.toGregorianDate().getTime()));
        }
        activity.startActivityForResult(mIntent, requestCode);
        // Always returns true, so callers can return it directly, for example from a menu handler.
        return true;
    }

    /**
     * Opens a mailto link with the app name and the user account in the subject. Subject, body and
     * recipient are joined into the URI as given, without encoding.
     */
    public static boolean sendEmailActivity(Activity activity, String email, String message) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String subject = activity.getString(R.string.app_name) + " [" + UserAccount + "]";
        Uri data = Uri.parse("mailto:?subject=" + subject + "&body=" + message + "&to=" + email);
        intent.setData(data);
        activity.startActivity(intent);
        return true;
    }

    /**
     * Daily alarm at 06:00 handled by AlertReceiverDailyRoj. The background task only hands off to
     * createAlert, which queues the real work again.
     */
    public static void createAlertDailyRoj(Context context){
        Log.i("Common", "createAlertDailyRoj");
        AsyncTask.execute(() -> { // run async
            createAlert(context, 6,0, AlertReceiverDailyRoj.class);
        });
    }

    /**
     * Reads every event first and closes the database before any scheduling, so the queued tasks
     * touch only the loaded EventModel objects.
     */
    public static void createAlertForAllEvents(Context context){
        Log.i("Common", "createAlertForAllEvents");
        ParsiCalendarDbHelper dbHelper = new ParsiCalendarDbHelper(context);
        ArrayList<EventModel> events = dbHelper.getAllEvents();
        dbHelper.close();

        for (EventModel event : events) {
            // One alarm per event at its hour and minute. Two events at the same time resolve to
            // the same PendingIntent, so they share a single alarm and its receiver is woken once.
            AsyncTask.execute(() -> { // run async
                createAlert(context, event.getHour(), event.getMinute(), AlertReceiverEvent.class);
            });
        }
    }

    /**
     * Alarm at 10:00 handled by AlertReceiverTomorrowEvents.
     */
    public static void createAlertTomorrowEvents(Context context){
        Log.i("Common", "createAlertTomorrowEvents");
        AsyncTask.execute(() -> { // run async
            createAlert(context, 10,0, AlertReceiverTomorrowEvents.class);
        });
    }

    /**
     * Schedules the next daily occurrence of hourOfDay:minute for the receiver class. It returns
     * at once, and the alarm is set later on a background thread.
     */
    public static void createAlert(Context context, int hourOfDay, int minute, Class<?> receiver){
        AsyncTask.execute(() -> { // run async
            createOrCancelAlert(context, hourOfDay, minute, receiver, true);
        });
    }

    /**
     * Cancels the alarm for receiver at hourOfDay:minute. The match only works when its next
     * trigger time equals the one computed when the alarm was created (see the request code in
     * createOrCancelAlert).
     */
    public static void cancelAlert(Context context, int hourOfDay, int minute, Class<?> receiver){
        AsyncTask.execute(() -> { // run async
            createOrCancelAlert(context, hourOfDay, minute, receiver, false);
        });
    }

    /**
     * Cancels every per-event alarm and the 10:00 tomorrow-events alarm. The 06:00 daily alarm is
     * not touched here.
     */
    public static void cancelAlertForAllEvents(Context context){
        Log.i("Common", "cancelAlertForAllEvents");
        ParsiCalendarDbHelper dbHelper = new ParsiCalendarDbHelper(context);
        ArrayList<EventModel> events = dbHelper.getAllEvents();
        dbHelper.close();

        for (EventModel event : events) {
            AsyncTask.execute(() -> { // run async
                createOrCancelAlert(context, event.getHour(), event.getMinute(), AlertReceiverEvent.class, false);
            });
        }

        // tomorrow event
        AsyncTask.execute(() -> { // run async
            createOrCancelAlert(context, 10,0, AlertReceiverTomorrowEvents.class, false);
        });
    }

    /**
     * Computes the next time hourOfDay:minute occurs, builds the broadcast PendingIntent for
     * receiver, cancels any matching alarm and, when create is true, sets a new exact alarm. Each
     * call queues a background task and returns at once.
     */
    private static void createOrCancelAlert(Context context, int hourOfDay, int minute, Class<?> receiver, boolean create){
        AsyncTask.execute(() -> { // run async
            Calendar calendar = Calendar.getInstance(); // begin date
            calendar.set (Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set (Calendar.MINUTE, minute);
            calendar.set (Calendar.SECOND, 0);
            calendar.set (Calendar.MILLISECOND, 0);
            Calendar today = Calendar.getInstance();
            // Moves a time already past to tomorrow. For example, at 14:00 a 10:00 alert goes to
            // 10:00 tomorrow, while an 18:00 alert stays today.
            if(today.after(calendar)) {
                // add days if date is before current date
                calendar.add(Calendar.DATE, 1);
            }

            AlarmManager alarmMgr;
            PendingIntent alarmIntent;
            alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The receiver gets the hour and minute back as extras, so it can tell which time
            // fired.
            Intent intent = new Intent(context, receiver); // the same receiver
            intent.putExtra("EXTRA_HOUR", hourOfDay); // hour
            intent.putExtra("EXTRA_MINUTE", minute); // minute
            // The request code is the trigger time in milliseconds cut to an int. The same
            // receiver and time on the same target day give the same PendingIntent, so
            // FLAG_UPDATE_CURRENT reuses it and cancel can find it.
            alarmIntent = PendingIntent.getBroadcast(context, (int) calendar.getTimeInMillis(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // cancel previous one if it exists
            alarmMgr.cancel(alarmIntent);

            if(create) {
                try {
                    // setAlarmClock is used from Lollipop on, so the alarm fires on time even in
                    // idle modes. Older versions use setExact or plain set with an RTC wakeup.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), alarmIntent), alarmIntent);
                    else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
                    else
                        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
                } catch (Exception e) {
                    // for android 12+, user need to allow this setting
                    try {
                        // Opens the system screen where the user can allow exact alarms for this
                        // package. The alarm is not retried here; it is set on the next call after
                        // permission is given.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            Intent aIntent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                                    Uri.parse("package:" + context.getPackageName()));
                            // NEW_TASK is needed because context may be a receiver or application
                            // context rather than an activity.
                            aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(aIntent);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    public static void showNotification(Context context, String title, String message) {
        showNotification(context, title, message, true);
    }

    public static void showNotification(Context context, String title, String message, boolean autoCancel) {
        // Random id between 100000 and 999999, so each notification is normally posted separately
        // rather than replacing the last one.
        int notificationId = (int) (Math.random() * 900000 + 100000);
        Notification notification = getNotification(context, title, message, CHANNEL_ID, autoCancel);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Builds a notification from an HTML message that opens the app's license check on tap. On API
     * 26+ the channel is registered or updated first. The default channel rings and vibrates; any
     * other channel is made silent and minimum priority.
     */
    public static Notification getNotification(Context context, String title, String message, String channel, boolean autoCancel) {
        // Notification channel setup
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Personal Notifications";
            String description = "All personal notifications";
            // The channel is built with HIGH importance but reset to DEFAULT below, so the
            // registered importance ends up either DEFAULT or MIN.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channel, name, importance);
            notificationChannel.setDescription(description);

            // default notification channel
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            // Silent channel: no sound, lights or vibration. Once the channel exists, the system
            // keeps its first settings.
            if(channel != CHANNEL_ID) { // silent notification
                // minimum importance notification
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
                notificationChannel.setSound(null, null);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
            }

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The message is parsed as HTML and flattened to plain text with String.valueOf, so tags
        // such as bold are dropped and only the text shows.
        String formattedMessage = String.valueOf(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N
                ? Html.fromHtml(message)
                : Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));

        // Because clicking the notification opens a new ("special") activity, there's
        // no need to create an artificial back stack.
        Intent intent = new Intent(context, LicenseCheckActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with the same intent gives every notification the same PendingIntent. A
        // tap restarts the task at LicenseCheckActivity, just like restartApp.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.mipmap.faroharl)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.logo))
                .setContentTitle(title)
                .setContentText(formattedMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(formattedMessage))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setAutoCancel(autoCancel)
                .setContentIntent(pendingIntent) ;

        // On devices below API 26 there are no channels, so the minimum priority and no sound or
        // vibration (defaults 0) are set on the notification itself.
        if(channel != CHANNEL_ID) { // silent notification
            // minimum priority notification
            builder.setPriority(NotificationCompat.PRIORITY_MIN)
                    .setDefaults(0);
        }

        return builder.build();
    }

    /**
     * Shares the app's store page link as plain text through the system chooser.
     */
    public static void shareTheApp(Activity activity){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Parsi Calendar");
        String shareMessage = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        activity.startActivity(Intent.createChooser(intent, "Share app via"));
    }

    /**
     * Shares one to five selected events as a single link whose event parameter holds the encoded
     * events joined by the eventSeparator string resource. Zero or more than five selected shows a
     * toast and shares nothing.
     */
    public static void shareEvents(Activity activity, ArrayList<SelectEventModel> selectEvents) {
        try {
            if (SelectEventModel.getSelectedCount(selectEvents) == 0) {
                Toast.makeText(activity, "No events selected", Toast.LENGTH_LONG).show();
                return;
            }

            if (SelectEventModel.getSelectedCount(selectEvents) > 5) {
                Toast.makeText(activity, "Maximum 5 events can be exported at a time", Toast.LENGTH_LONG).show();
                return;
            }

            // export selected events
            String events = "";
            for (SelectEventModel selectedEvent : selectEvents) {
                if (selectedEvent.isSelected) {
                    EventModel event = selectedEvent.event;
                    // Each event is URL-encoded in its unquoted form so its commas and spaces
                    // survive inside the query parameter. The reader decodes twice, so '%' is
                    // escaped once more, and a space goes as %20, since the reader keeps every '+'
                    // as a plus sign.
                    String eventString = URLEncoder.encode(eventToString(event, false), "UTF-8").replace("%", "%25").replace("+", "%20");

                    // Each event is written with a leading separator, and the first one is cut off
                    // after the loop. For example, details "Fire, 1" encode to Fire%2C+1, then
                    // Fire%252C+1, then Fire%252C%201.
                    events += activity.getResources().getString(R.string.eventSeparator) + eventString;
                }
            }

            // remove first separator
            events = events.substring(activity.getResources().getString(R.string.eventSeparator).length());
            Log.d("TAG", "shareEvent: " + events);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Parsi Calendar");
            // The joined events are added to the link without further encoding.
            String shareMessage = "https://app-site.example/app/events.add.html?event=" + events;
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

            activity.startActivity(Intent.createChooser(intent, "Share event via"));
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Asks for confirmation and, on Yes, deletes every selected event by id. Any exception while
     * building the dialog is swallowed, and no dialog appears.
     */
    public static void deleteEvents(Activity activity, ArrayList<SelectEventModel> selectEvents) {
        try {
            if (SelectEventModel.getSelectedCount(selectEvents) == 0) {
                Toast.makeText(activity, "No events selected", Toast.LENGTH_LONG).show();
                return;
            }

            // confirmation dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Confirm!");
            builder.setMessage("You are about to delete " + SelectEventModel.getSelectedCount(selectEvents) + " event(s). Do you really want to proceed?");
            builder.setCancelable(true);
            // Runs on the main thread when Yes is tapped. selectEvents is read at that moment, so
            // it still holds the selection made before the dialog.
            builder.setPositiveButton("Yes", (dialogInterface, i) -> {

                // delete selected events
                ParsiCalendarDbHelper dbHelper = new ParsiCalendarDbHelper(activity);
                for (SelectEventModel selectedEvent : selectEvents) {
                    if (selectedEvent.isSelected) dbHelper.deleteEvent(selectedEvent.event.getEventId());
                }

                dbHelper.close();
                // Alarms are rebuilt from what is left in the database and the widgets are
                // refreshed, so deleted events stop alerting.
                createOrCancelAlerts(activity); // recreate alerts

                Toast.makeText(activity, "Event(s) deleted", Toast.LENGTH_LONG).show();
                // Recreating the activity reloads its event list from the database.
                activity.recreate(); // refresh the page
            });

            builder.setNegativeButton("No", (dialogInterface, i) -> {
                // User cancelled the dialog
            });
            builder.show();
        } catch (Exception e) {}
    }

    /**
     * Plays the system key-click sound at full volume.
     */
    public static void playClick(Context context){
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.playSoundEffect(AudioManager.FX_KEY_CLICK, 1f);
    }

    /**
     * Gives every view passed the same background color. Passing no views does nothing.
     */
    public static void setColor(int color, View... views){
        for(View item : views){
            item.setBackgroundColor(color);
        }
    }

    /**
     * Writes every event as a human-readable CSV file in the public Downloads folder and shows a
     * toast on success or failure. Names replace the stored indexes: calendar type, frequency,
     * month and day.
     */
    public static void exportEventsInReadableFormat(Activity activity){
        ParsiCalendarDbHelper dbHelper = new ParsiCalendarDbHelper(activity);
        ArrayList<EventModel> events = dbHelper.getAllEvents();

        dbHelper.close();

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        // The timestamp runs down to the minute (twelve digits), so two exports in the same minute
        // share a file name.
        String fileName = simpleDateFormat.format(calendar.getTime());

        try {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ParsiCalendarEvents_" + fileName + ".csv");
            // An existing file of that name is deleted first, so the new export replaces it
            // instead of being added to it.
            file.delete();
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(fos);

            // Every field is quoted. This delimiter closes one field and opens the next, and the
            // line's first quote and last quote are added apart.
            String delimiter = "\",\"";

            // first line - headers
            String line = "\"DETAILS\",\"CALENDAR\",\"FREQUENCY\",";
            line += "\"MAH\",";
            line += "\"ROJ\"";

            out.append(line + "\n");

            for(EventModel event: events) {
                // A quote inside the details is doubled, as CSV escapes it.
                line = "\"" + event.getDetails().replace("\"", "\"\"") + delimiter;
                line += ParsiCalendarType.valueOf(event.getCalendarType()).name() + delimiter;
                line += Frequency.valueOf(event.getFrequency()).name() + delimiter;

                // English-calendar events show the month name from MONTH and the day as a number.
                // Every other type shows mah and roj names.
                if(event.getCalendarType() == ParsiCalendarType.ENGLISH.getValue()) {
                    // A monthly event recurs every month, so its month column is left empty.
                    line += ((event.getFrequency() == Frequency.MONTHLY.getValue())? "" : CalendarValue.MONTH[event.getMah()]) + delimiter;
                    line += event.getRoj() + "\"";
                }else { // other type
                    line += ((event.getFrequency() == Frequency.MONTHLY.getValue())? "" : CalendarValue.MAH[event.getMah()]) + delimiter;
                    // In the gatha month the day index is read from the GATHA names instead of the
                    // ROJ names.
                    line += ((event.getMah() == quadavex.library.ParsiCalendar.MAH_GATHA)? CalendarValue.GATHA[event.getRoj()] : CalendarValue.ROJ[event.getRoj()]) + "\"";
                }

                out.append(line + "\n");
            }

            out.close();
            fos.close();

            // done
            Toast.makeText(activity, "File saved in downloads folder", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "File could not be saved in downloads folder", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes events to the file at uri, one quoted seven-field line each, and returns false if
     * opening or writing fails. selectEvents null means every event in the database; otherwise
     * only the selected ones, so an empty selection writes an empty file.
     */
    public static boolean backupEvents(Activity activity, Uri uri, ArrayList<SelectEventModel> selectEvents) {
        ArrayList<EventModel> events = new ArrayList<>();

        // keep read/write access to the chosen file
        final Intent intent = activity.getIntent();
        // Only the read and write grants present in the current activity's intent flags are kept.
        // A grant missing from those flags is not requested.
        final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);

        if (selectEvents == null) {

            // backup all events
            ParsiCalendarDbHelper dbHelper = new ParsiCalendarDbHelper(activity);
            events = dbHelper.getAllEvents();
            dbHelper.close();
        } else {

            // backup selected events only
            for (SelectEventModel selectedEvent : selectEvents) {
                if (selectedEvent.isSelected) events.add(selectedEvent.event);
            }
        }

        // save to file
        try {
            // Mode "w" opens the document for writing, through a file descriptor from the content
            // resolver.
            ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fos = new FileOutputStream(descriptor.getFileDescriptor());
            OutputStreamWriter out = new OutputStreamWriter(fos);

            // line data
            for(EventModel event: events) {
                // Quotes inside the details are not escaped, and stringToEvent removes every quote
                // on the way back, so such quotes are lost when the backup is restored.
                out.append(eventToString(event, true) + "\n");
            }

            out.close();
            fos.close();
            descriptor.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds each event from the backup file at uri that is not already stored and returns how many
     * were added. Duplicates and invalid lines are skipped and not counted.
     */
    public static int restoreEvents(Activity activity, Uri uri){
        // keep read/write access to the chosen file
        final Intent intent = activity.getIntent();
        final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);

        // If reading fails partway, the count of events already added is still returned, and those
        // events stay in the database.
        int count = 0;
        try {
            // open db
            ParsiCalendarDbHelper dbHelper = new ParsiCalendarDbHelper(activity);

            // read file
            InputStream inputStream = activity.getContentResolver().openInputStream(uri);
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(isr);
            String line;

            // An invalid line is skipped and reading goes on. A line that does not parse throws
            // instead, which skips the alert refresh and the toast.
            while ((line = reader.readLine()) != null) {
                // Each event gets a fresh random id, so identity for duplicate checks depends on
                // addEventIfNotExists comparing content, not ids.
                EventModel event = stringToEvent(line);
                if(!event.isValid()) continue; // line is corrupted
                if(dbHelper.addEventIfNotExists(event))
                    count++; // add if not exists
            }

            reader.close();
            dbHelper.close();

            // recreate alerts
            createOrCancelAlerts(activity);

            // done
            Toast.makeText(activity, "Restore complete", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Zero means nothing new was added, or the file failed before any line was added.
        return count;
    }

    /**
     * Returns true only when every permission is already granted. At the first missing one it asks
     * for just that one with request code 2000 and returns false, so the caller retries from the
     * permission result callback. Below API 23, or for null, it returns true.
     */
    public static boolean hasPermissions(Activity activity, String... permissions) {
        // Android 6 permission check
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
            for (String permission : permissions) {
                if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(activity, permission)) {
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            permission))){
                        // Both branches make the same request; no rationale is shown before it.
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, 2000);

                    } else {
                        // request the permission
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, 2000);
                    }

                    // Later permissions are not checked until this one is granted, so one call
                    // requests at most one permission.
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Keeps the CPU awake for time milliseconds, only on Android 10 and above. The timed acquire
     * releases the lock by itself, so no reference is kept.
     */
    public static void wakeLock(Context context, String tag, long time){
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag); // obtain a new wake lock and acquire it.
                wl.acquire(time); // hold wake lock for some time
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Redraws both widget types so they reflect the current date and event data.
     */
    public static void updateWidgets(Context context){
        WidgetRojMah.UpdateAll(context);
        WidgetEvents.UpdateAll(context);
    }

    /**
     * Brings alarms in line with the license state: if licensed, the daily 06:00, tomorrow 10:00
     * and per-event alarms are (re)scheduled, otherwise the event and tomorrow alarms are
     * cancelled. The widgets are refreshed in both cases.
     */
    public static void createOrCancelAlerts(Context context){
        if(IsLicensed) {
            Log.i("Common", "Licensed, creating events");
            // daily roj alert
            createAlertDailyRoj(context);

            // tomorrow events
            createAlertTomorrowEvents(context);

            // recreate alerts
            createAlertForAllEvents(context);
        }else {
            Log.i("Common", "Not licensed, canceling events");
            // Cancelling is done for events still in the database. An alarm for an event already
            // deleted keeps its time only if another event shares it.
            cancelAlertForAllEvents(context);
        }

        updateWidgets(context);
    }

    /**
     * Joins the seven fields in the fixed order details, calendar type, frequency, mah, roj, hour,
     * minute. For example, details Tea with 0,1,2,3,7,30 gives Tea,0,1,2,3,7,30, or with quote set
     * each field wrapped in double quotes, as used for backup files.
     */
    public static String eventToString(EventModel event, boolean quote){
        String line = newValue(event.getDetails(), quote) + ",";
        line += newValue(event.getCalendarType(), quote) + ",";
        line += newValue(event.getFrequency(), quote) + ",";
        line += newValue(event.getMah(), quote) + ",";
        line += newValue(event.getRoj(), quote) + ",";
        line += newValue(event.getHour(), quote) + ",";
        line += newValue(event.getMinute(), quote);

        return line;
    }

    /**
     * Turns any value into text by string concatenation, so null becomes "null".
     */
    public static String newValue(Object value, boolean quote){
        return quote ? "\"" + value + "\"" : "" + value;
    }

    /**
     * Parses a line made by eventToString. The last six comma-separated fields are the numbers and
     * everything before them is the details, so commas inside details survive. Fewer than seven
     * fields or a field that isn't a number throws.
     */
    public static EventModel stringToEvent(String line) {
        String[] array = line.split(",");
        EventModel event = new EventModel();
        event.setEventId(UUID.randomUUID().toString());
        // Fields are counted from the end because the details may hold commas and so split into
        // more than one piece.
        event.setCalendarType(Integer.valueOf(array[array.length - 6].replace("\"", "")));
        event.setFrequency(Integer.valueOf(array[array.length - 5].replace("\"", "")));
        event.setMah(Integer.valueOf(array[array.length - 4].replace("\"","")));
        event.setRoj(Integer.valueOf(array[array.length - 3].replace("\"","")));
        event.setHour(Integer.valueOf(array[array.length - 2].replace("\"","")));
        event.setMinute(Integer.valueOf(array[array.length - 1].replace("\"","")));

        // set details text; details may contain commas
        String details = String.join(",", Arrays.copyOf(array, array.length - 6));

        // For example, "Navroz, party" splits into two pieces that are joined back with the comma.
        // Every double quote is then removed, including any that were part of the text.
        event.setDetails(details.replace("\"",""));

        return event;
    }

    /**
     * Resolves a host name by DNS on a new single-thread executor and waits up to five seconds. It
     * blocks the calling thread for that long and returns false on any failure, interruption or
     * timeout.
     */
    public static boolean isInternetAvailable() {
        InetAddress inetAddress = null;
        try {
            Future<InetAddress> future = Executors.newSingleThreadExecutor().submit(new Callable<InetAddress>() {
                @Override
                public InetAddress call() {
                    try {
                        return InetAddress.getByName("google.com");
                    } catch (UnknownHostException e) {
                        return null;
                    }
                }
            });

            // Waits for the lookup; a null result means the name could not be resolved.
            inetAddress = future.get(5000, TimeUnit.MILLISECONDS); // milliseconds
            future.cancel(true); // cancel task

        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        } catch(TimeoutException e) {
        }

        // True only when the lookup returned an address within the time limit.
        return inetAddress!=null && !inetAddress.equals("");
    }

    /**
     * Loads today's page, named like a twelve-character file of the form yyyyMMdd.html, from the
     * licensed or unlicensed folder based on IsLicensed. If that page is missing, it falls back to
     * default.html.
     */
    public static void loadWebView(Activity activity, WebView webView) {
        // page name is {year}{month}{day}.html, with default.html as fallback
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String event = simpleDateFormat.format(calendar.getTime());
        loadWebView(activity, webView, "https://www.app-site.example/webview/" + (IsLicensed? "licensed" : "unlicensed"), event + ".html", true);
    }

    /**
     * Loads url/event after clearing the cache so the page is fetched fresh. The client set here
     * decides whether to show the view, fall back to the default page, or open links outside the
     * app.
     */
    private static void loadWebView(Activity activity, WebView webView, String url, String event, boolean tryDefaultPage) {
        // clear the cache and load the page
        webView.clearCache(true);
        webView.loadUrl(url + "/" + event);

        // The client is set right after loadUrl; each call replaces the previous client, so the
        // retry call installs one with tryDefaultPage false.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);

                // if the page of today does not exist, load default.html once
                String title = webView.getTitle();
                // A page whose title holds 404 or "not available" counts as missing. Only the
                // first attempt retries with default.html, which stops an endless loop if that
                // page is missing too. The view is shown only for a page that is not missing.
                if(title.contains("404") || title.contains("not available")) {
                    // default
                    if(tryDefaultPage)
                        loadWebView(activity, webView, url, "default.html", false);
                }else webView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                // hide the webview when a login is requested
                webView.setVisibility(View.GONE);
                super.onReceivedLoginRequest(view, realm, account, args);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link tapped in the page opens in an outside app through ACTION_VIEW.
                // Returning true keeps the WebView from loading it itself.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
    }
}

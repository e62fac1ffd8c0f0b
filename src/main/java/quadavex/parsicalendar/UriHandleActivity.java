/*
 * Handles an incoming Uri whose path selects an action. Most paths start LicenseCheckActivity
 * followed by a target screen; others share the app, show today's notification, confirm a settings
 * reset, or open AddEventActivity once for each event encoded in the query. Unlicensed users are
 * sent only to LicenseCheckActivity. The activity finishes itself in onResume unless a reset
 * dialog is waiting for an answer; every exit goes through returnBack, which also clears the
 * shared Common.ParsiCalendar.
 */
package quadavex.parsicalendar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URLDecoder;
import java.util.Calendar;

import quadavex.database.EventModel;
import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;

public class UriHandleActivity extends AppCompatActivity {

    /**
     * Set only on the reset path, so that onResume does not finish the activity before the dialog
     * is answered.
     */
    private boolean awaitingConfirmation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppPreferences preferences = new AppPreferences(UriHandleActivity.this);
        // Unlicensed users go to the license check and nothing else runs. onResume then finishes
        // this activity, because awaitingConfirmation is still false.
        if (!preferences.isLicensed()){
            Common.startActivity(UriHandleActivity.this, LicenseCheckActivity.class, 0);
            return;
        }

        Intent intent = getIntent();
        Uri data = intent.getData();
        // With no Uri the path is empty and matches no case. Lowercasing makes matching
        // case-insensitive, so "/App/Month.html" selects "/app/month.html".
        String path = data == null ? "" : data.getPath().toLowerCase();

        switch (path) {
            case "/app/index.html":
                Common.startActivity(UriHandleActivity.this, LicenseCheckActivity.class, 0);
                break;

            // LicenseCheckActivity is started first, then the requested screen.
            case "/app/month.html":
                Common.startActivity(UriHandleActivity.this, LicenseCheckActivity.class, 0);
                Common.startActivity(UriHandleActivity.this, MonthActivity.class, Common.REQUEST_CODE_MONTH_ACTIVITY);
                break;

            case "/app/events.html":
                Common.startActivity(UriHandleActivity.this, LicenseCheckActivity.class, 0);
                Common.startActivity(UriHandleActivity.this, EventsActivity.class, Common.REQUEST_CODE_EVENTS_ACTIVITY);
                break;

            case "/app/settings.html":
                Common.startActivity(UriHandleActivity.this, LicenseCheckActivity.class, 0);
                Common.startActivity(UriHandleActivity.this, SettingsActivity.class, Common.REQUEST_CODE_SETTINGS_ACTIVITY);
                break;

            case "/app/about.html":
                Common.startActivity(UriHandleActivity.this, LicenseCheckActivity.class, 0);
                Common.startActivity(UriHandleActivity.this, AboutActivity.class, Common.REQUEST_CODE_ABOUT_ACTIVITY);
                break;

            case "/app/share.html":
                Common.shareTheApp(this);
                break;

            case "/app/notify.html":
                try {
                    ParsiCalendarType calType = preferences.getCalendarType();

                    ParsiCalendar parsiCalendar = new ParsiCalendar(calType);
                    parsiCalendar.goToGregorianDate(Calendar.getInstance());

                    Common.showNotification(this,
                            parsiCalendar.getMahName() + " mah, " + parsiCalendar.getRojName() + " roj",
                            parsiCalendar.getCalendarType().toString());
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;

            case "/app/reset.html":
                // Set before the dialog is shown, so the onResume that follows this onCreate
                // leaves the activity open.
                awaitingConfirmation = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm!");
                builder.setMessage("You are about to reset your settings. Do you really want to proceed?");
                builder.setCancelable(true);

                builder.setPositiveButton("Yes", (dialog, which) -> {
                    preferences.reset();
                    returnBack();
                });

                builder.setNegativeButton("No", (dialog, which) -> returnBack());

                // Cancelling with back or an outside touch also finishes the activity, so each way
                // of leaving the dialog ends it.
                builder.setOnCancelListener(dialog -> returnBack());

                builder.show();
                break;

            case "/app/events.add.html":
                try {
                    // Each '+' is escaped as %2B before decoding, so URLDecoder turns it back into
                    // '+' instead of a space. For example, "a+b" becomes "a%2Bb" and decodes to
                    // "a+b".
                    String event = data.getQueryParameter("event");
                    String eventEncoded = event.replace("+", "%2B");

                    String eventDecoded = URLDecoder.decode(eventEncoded, "UTF-8");
                    eventDecoded = eventDecoded.replace("%2B", "+");

                    String eventSeparator = getResources().getString(R.string.eventSeparator);
                    // String.split treats the separator resource as a regular expression.
                    String[] separatedEvents = eventDecoded.split(eventSeparator);

                    // Opens one AddEventActivity per event, each prefilled with its own date. Any
                    // failure silently stops the remaining events.
                    for (String sEvent: separatedEvents) {
                        // Any exception while parsing or starting an event skips every later
                        // event, because the catch surrounds the whole loop.
                        EventModel eModel = Common.stringToEvent(sEvent);

                        Intent eventsIntent = new Intent(getApplicationContext(), AddEventActivity.class);

                        eventsIntent.putExtra("EXTRA_DETAILS", eModel.getDetails());
                        eventsIntent.putExtra("EXTRA_CALENDAR_TYPE", eModel.getCalendarType());
                        eventsIntent.putExtra("EXTRA_FREQUENCY", eModel.getFrequency());
                        eventsIntent.putExtra("EXTRA_MAH", eModel.getMah());
                        eventsIntent.putExtra("EXTRA_ROJ", eModel.getRoj());
                        eventsIntent.putExtra("EXTRA_HOUR", eModel.getHour());
                        eventsIntent.putExtra("EXTRA_MINUTE", eModel.getMinute());

                        // English events take their month and date from this extra.
                        Calendar eventDate = Calendar.getInstance();
                        // The event's mah and roj become the month and day fields of a Calendar in
                        // the current year, with the time of day left at now. The resulting epoch
                        // milliseconds go into the extra.
                        eventDate.set(eventDate.get(Calendar.YEAR), eModel.getMah(), eModel.getRoj());
                        eventsIntent.putExtra("EXTRA_DATE", eventDate.getTime().getTime());

                        startActivityForResult(eventsIntent, Common.REQUEST_CODE_ADD_EVENT_ACTIVITY);
                    }
                }
                catch (Exception ignore) { }

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every path without a pending dialog finishes on its first resume, after the activities
        // it started have been launched.
        if (!awaitingConfirmation)
            returnBack();
    }

    @Override
    public void onBackPressed() {
        returnBack();
    }

    @Override
    public boolean onNavigateUp(){
        return returnBack();
    }
    @Override
    public boolean onSupportNavigateUp(){
        return returnBack();
    }

    /**
     * Clears the shared calendar before finishing. Returning true lets the navigate-up overrides
     * report the event as handled.
     */
    protected boolean returnBack(){
        Common.ParsiCalendar = null;
        this.finish();
        return true;
    }
}

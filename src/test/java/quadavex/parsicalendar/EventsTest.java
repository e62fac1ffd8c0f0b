/*
 * Robolectric tests of the event screens, run with a licence and an account set. They cover
 * adding, editing and deleting through AddEventActivity, and how its form follows calendar type,
 * frequency and the picked date. They also cover selecting, deleting and sharing in
 * EventsActivity, export to a file and import from it, and the links UriHandleActivity opens. Each
 * test seeds events through addEvent or the UI, drives menus through the activity shadow and
 * confirms dialogs with confirm. It then checks the database, the latest toast or the intents the
 * activity started.
 */
package quadavex.parsicalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quadavex.database.EventModel;
import quadavex.library.ParsiCalendar;

public class EventsTest extends AppTestBase {

    @Before
    public void licensed() {
        setLicensed();
        setAccount("user@example.com");
    }

    private static void confirm() {
        // Clicks the positive button of the newest dialog, so it must follow the action that
        // opened the confirmation. The looper then runs the work the click posted before the test
        // checks anything.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private AddEventActivity startAddEvent(Intent intent) {
        // setup runs create, start and resume; idle then lets anything they posted finish before
        // the form is read.
        AddEventActivity activity = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void anEventSavedIsStoredAndShownOnTheDayView() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnAddEvent).performClick();
        // The intent is kept so a result can be sent back against it later.
        Intent addIntent = nextActivity(main);
        AddEventActivity add = startAddEvent(addIntent);

        // Empty details are refused.
        shadowOf(add).clickMenuItem(R.id.menuSaveEvent);
        // With empty details there is a toast, the activity stays open and nothing is written.
        assertEquals("Enter event details", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(0, db().getAllEvents().size());

        ((TextInputEditText) add.findViewById(R.id.txtEventDetails)).setText("Papeti, with jashan");
        shadowOf(add).clickMenuItem(R.id.menuSaveEvent);
        assertTrue(add.isFinishing());
        ArrayList<EventModel> events = db().getAllEvents();
        assertEquals(1, events.size());
        assertEquals("Papeti, with jashan", events.get(0).getDetails());
        // With no date passed in, the event takes the mah and roj of the calendar the main screen
        // holds, and hour 10.
        assertEquals(Common.ParsiCalendar.get(ParsiCalendar.MAH), events.get(0).getMah());
        assertEquals(Common.ParsiCalendar.get(ParsiCalendar.ROJ), events.get(0).getRoj());
        assertEquals(10, events.get(0).getHour());

        // After a cancelled result the main screen reloads its events; waitFor allows for the
        // reload not being done when the result arrives.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_CANCELED, null);
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.layoutEvents)).getChildCount() == 1);
        TextView shown = main.findViewById(R.id.layoutEvents).findViewById(R.id.eventDetails);
        assertEquals("Papeti, with jashan", shown.getText().toString());

        // Opened again from the day view, it can be deleted.
        shown.performClick();
        // The tap starts AddEventActivity for this event. Delete asks first, and only confirm
        // removes the event.
        AddEventActivity edit = startAddEvent(nextActivity(main));
        shadowOf(edit).clickMenuItem(R.id.menuDeleteEvent);
        confirm();
        assertEquals(0, db().getAllEvents().size());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void theFormFollowsCalendarTypeFrequencyAndPickedDate() {
        AddEventActivity add = startAddEvent(new Intent(app, AddEventActivity.class).putExtra("EXTRA_MAH", 12).putExtra("EXTRA_ROJ", 30));
        Spinner mah = add.findViewById(R.id.spinnerMah);
        Spinner roj = add.findViewById(R.id.spinnerRoj);
        assertEquals("Asfandarmad", mah.getSelectedItem());
        assertEquals("Aneran", roj.getSelectedItem());
        // A stored Gatha day stays when its event is opened.
        Spinner gatha = startAddEvent(new Intent(app, AddEventActivity.class).putExtra("EXTRA_MAH", 13).putExtra("EXTRA_ROJ", 3)).findViewById(R.id.spinnerRoj);
        assertEquals("Spentomad", gatha.getSelectedItem());

        // Position 12 is the thirteenth mah, the Gatha days, and the roj spinner is refilled with
        // five names for it.
        mah.setSelection(12);
        idle();
        assertEquals(5, roj.getCount());

        ((Spinner) add.findViewById(R.id.spinnerFrequency)).setSelection(1);
        idle();
        assertEquals(View.GONE, add.findViewById(R.id.layoutMah).getVisibility());

        ((Spinner) add.findViewById(R.id.spinnerCalendarType)).setSelection(3);
        idle();
        assertEquals("Month", ((TextView) add.findViewById(R.id.labelMah)).getText().toString());
        assertEquals("January", mah.getItemAtPosition(0));

        // Menu Today turns a picked Gregorian date into the type's mah and roj: Fasli Navroz is 21 March.
        ((Spinner) add.findViewById(R.id.spinnerCalendarType)).setSelection(1);
        ((Spinner) add.findViewById(R.id.spinnerFrequency)).setSelection(0);
        idle();
        shadowOf(add).clickMenuItem(R.id.menuToday);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is the third month.
        picker.updateDate(2026, 2, 21);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Fravardin", mah.getSelectedItem());
        assertEquals("Hormazd", roj.getSelectedItem());

        // An English event keeps the picked month and date, and Share sends what the form holds.
        ((Spinner) add.findViewById(R.id.spinnerCalendarType)).setSelection(3);
        idle();
        shadowOf(add).clickMenuItem(R.id.menuToday);
        picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 5, counted from zero, is June.
        picker.updateDate(2027, 5, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("June", mah.getSelectedItem());
        assertEquals("9", roj.getSelectedItem());
        ((TextInputEditText) add.findViewById(R.id.txtEventDetails)).setText("Jashan");
        shadowOf(add).clickMenuItem(R.id.menuShare);
        Intent share = nextActivity(add).getParcelableExtra(Intent.EXTRA_INTENT);
        // The link ends with the form as one event line, Jashan,3,0,5,9,10,0, in the order
        // details, type, frequency, mah, roj, hour, minute. It is URL-encoded twice: the comma
        // becomes %2C, and its % becomes %25, giving %252C.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("=Jashan%252C3%252C0%252C5%252C9%252C10%252C0"));
        shadowOf(add).clickMenuItem(R.id.menuSaveEvent);
        // For the English type, months are stored counting from zero, as in Calendar. June is
        // stored as 5, and the event stored with 2 in the sharing test shows March.
        assertEquals(5, db().getAllEvents().get(0).getMah());
        assertEquals(9, db().getAllEvents().get(0).getRoj());
    }

    private EventsActivity startEvents() {
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits for the adapter to be attached before the list is laid out.
        waitFor(() -> list.getAdapter() != null);
        layout(list);
        return activity;
    }

    private static void check(EventsActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Laid out before each lookup so the row at that position has a bound holder.
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.listSelect).performClick();
    }

    @Test
    public void theListDeletesOnlyTheSelectedEvents() {
        addEvent("First", 0, 0, 1, 1, 10, 0);
        addEvent("Second", 1, 1, 1, 2, 10, 0);
        addEvent("Third", 3, 0, 0, 1, 10, 0);
        EventsActivity activity = startEvents();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        TextView details = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.listDetails);
        // Whatever event sits at row 0 is recorded, so the test checks that exactly that one was
        // deleted without assuming the list order.
        String first = details.getText().toString();

        check(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.menuDelete);
        confirm();
        ArrayList<EventModel> left = db().getAllEvents();
        assertEquals(2, left.size());
        for (EventModel event : left) assertFalse(event.getDetails().equals(first));
    }

    @Test
    public void sharingTakesOneToFiveEventsAndTheLinkOpensThemAgain() {
        // Six plain events plus two with punctuation and accented letters make eight, which is
        // over the five-event limit when all are selected.
        for (int i = 1; i <= 6; i++) addEvent("Event " + i, 0, 0, i, i, 10, 0);
        addEvent("Tea + cake, 50% off", 1, 1, 1, 12, 17, 30);
        addEvent("Zoë's birthday, München", 3, 0, 2, 3, 10, 0);
        EventsActivity activity = startEvents();

        shadowOf(activity).clickMenuItem(R.id.menuShare);
        assertEquals("No events selected", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.menuSelectAll);
        shadowOf(activity).clickMenuItem(R.id.menuShare);
        assertEquals("Maximum 5 events can be exported at a time", ShadowToast.getTextOfLatestToast());
        // Over the limit, no share activity is started.
        assertNull(nextActivity(activity));

        shadowOf(activity).clickMenuItem(R.id.menuSelectNone);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        layout(list);
        // Rows are found by their text, not their position, so the check does not depend on the
        // list's order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView details = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.listDetails);
            String text = details.getText().toString();
            if (text.startsWith("Tea") || text.startsWith("Zoë")) check(activity, i);
        }
        shadowOf(activity).clickMenuItem(R.id.menuShare);
        Intent share = nextActivity(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link.startsWith("https://app-site.example/app/events.add.html?event="));

        // The shared link is fed back in as a VIEW intent, as if it were opened from another app.
        UriHandleActivity handler = Robolectric.buildActivity(UriHandleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // One AddEventActivity for each event in the link.
        Map<String, Intent> opened = new HashMap<>();
        // Drains every activity the handler started, keyed by EXTRA_DETAILS so start order does
        // not matter. The details arrive decoded, with commas, plus sign, percent sign and
        // accented letters intact.
        for (Intent next; (next = nextActivity(handler)) != null; ) opened.put(next.getStringExtra("EXTRA_DETAILS"), next);
        assertEquals(2, opened.size());
        Intent add = opened.get("Tea + cake, 50% off");
        assertEquals(AddEventActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(1, add.getIntExtra("EXTRA_CALENDAR_TYPE", -1));
        assertEquals(1, add.getIntExtra("EXTRA_FREQUENCY", -1));
        assertEquals(12, add.getIntExtra("EXTRA_ROJ", -1));
        assertEquals(17, add.getIntExtra("EXTRA_HOUR", -1));
        assertEquals(30, add.getIntExtra("EXTRA_MINUTE", -1));
        // After starting the editors, the handler finishes itself.
        assertTrue(handler.isFinishing());
        // An English event takes its month and date from the link.
        AddEventActivity zoe = startAddEvent(opened.get("Zoë's birthday, München"));
        assertEquals("March", ((Spinner) zoe.findViewById(R.id.spinnerMah)).getSelectedItem());
        assertEquals("3", ((Spinner) zoe.findViewById(R.id.spinnerRoj)).getSelectedItem());
    }

    @Test
    public void exportThenImportThroughAFileKeepsEveryEvent() throws Exception {
        addEvent("Navroz, at home", 0, 0, 1, 1, 10, 0);
        addEvent("Birthday", 3, 0, 4, 12, 8, 15);
        addEvent("Monthly, \"Hormazd\"", 2, 1, 1, 1, 6, 0);
        // The same file URI is handed to both the save result and the open result.
        File file = File.createTempFile("events", ".csv");
        Uri uri = Uri.fromFile(file);

        EventsActivity activity = startEvents();
        shadowOf(activity).clickMenuItem(R.id.menuExport);
        Intent save = nextActivity(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // The export runs when this result with the chosen URI comes back.
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("Events exported", ShadowToast.getTextOfLatestToast());

        // Empties the database, so the import count covers only what the file brings back.
        for (EventModel event : db().getAllEvents()) db().deleteEvent(event.getEventId());
        // A new activity, so its list starts from the emptied database.
        activity = startEvents();
        shadowOf(activity).clickMenuItem(R.id.menuImport);
        Intent open = nextActivity(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("3 events imported", ShadowToast.getTextOfLatestToast());

        ArrayList<String> lines = new ArrayList<>();
        for (EventModel event : db().getAllEvents()) lines.add(Common.eventToString(event, false));
        // The expected order is the order getAllEvents returns after the import, which differs
        // from the order in which the events were added.
        assertEquals("[Monthly, Hormazd,2,1,1,1,6,0, Navroz, at home,0,0,1,1,10,0, Birthday,3,0,4,12,8,15]", lines.toString());
    }

    @Test
    public void otherAppLinksOpenTheirScreensOnlyWhenLicensed() {
        UriHandleActivity handler = Robolectric.buildActivity(UriHandleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/app/Settings.html"))).setup().get();
        // The most recent first: the settings over the licence check.
        assertEquals(SettingsActivity.class.getName(), nextActivity(handler).getComponent().getClassName());
        assertEquals(LicenseCheckActivity.class.getName(), nextActivity(handler).getComponent().getClassName());

        handler = Robolectric.buildActivity(UriHandleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/app/notify.html"))).setup().get();
        // The notify link posts one notification, then the handler finishes.
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().size());
        assertTrue(handler.isFinishing());

        // Common.IsLicensed stays as setLicensed left it; only the stored flag changes between
        // this link and the earlier ones.
        prefs().put("pref_isLicensed", false);
        handler = Robolectric.buildActivity(UriHandleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/app/month.html"))).setup().get();
        assertEquals(LicenseCheckActivity.class.getName(), nextActivity(handler).getComponent().getClassName());
        // Without a licence only the licence check starts, with no month screen after it.
        assertNull(nextActivity(handler));
    }
}

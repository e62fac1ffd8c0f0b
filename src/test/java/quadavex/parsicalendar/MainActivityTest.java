/*
 * Tests the licensed day view. Each test seeds events, then start builds MainActivity and runs the
 * looper. Expected values come from now(), a new SHENSHAI calendar set to the current date, so the
 * assertions hold on any day they run. The tests move through days, months and years with buttons,
 * a swipe, the date picker, Today and a ListActivity pick. They also check that menu items open
 * their screens and that only a second back press leaves.
 */
package quadavex.parsicalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import quadavex.library.CalendarValue;
import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;

public class MainActivityTest extends AppTestBase {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void licensed() {
        setLicensed();
        setAccount("user@example.com");
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ParsiCalendar now() throws Exception {
        // Made fresh on each call, so stepping it never touches the app's Common.ParsiCalendar.
        return new ParsiCalendar(ParsiCalendarType.SHENSHAI).goToGregorianDate(Calendar.getInstance());
    }

    @Test
    public void dayViewShowsNowAndTheDaysEvents() throws Exception {
        ParsiCalendar now = now();
        // Of the three events, only the first two are shown. So the frequency 1 event appears on
        // today's roj even though its mah is 1.
        addEvent("Jashan at the agiary", 0, 0, now.get(ParsiCalendar.MAH), now.get(ParsiCalendar.ROJ), 10, 0);
        addEvent("Monthly prayer", 0, 1, 1, now.get(ParsiCalendar.ROJ), 9, 0);
        // MAH % 12 + 1 never equals MAH: 12 gives 1, 13 gives 2, and 5 gives 6.
        addEvent("Another day", 0, 0, now.get(ParsiCalendar.MAH) % 12 + 1, now.get(ParsiCalendar.ROJ), 10, 0);
        start();

        assertEquals("SHENSHAI", text(R.id.lblCalendarType));
        // In mah 13 the names are shown bare, without the " roj" and " mah" suffixes.
        assertEquals(now.getRojName() + (now.get(ParsiCalendar.MAH) == 13 ? "" : " roj"), text(R.id.txtRoj));
        assertEquals(now.getMahName() + (now.get(ParsiCalendar.MAH) == 13 ? "" : " mah"), text(R.id.txtMah));
        assertEquals(now.getSalName() + " Y.Z.", text(R.id.txtSal));
        assertEquals(now.getVarName(), text(R.id.txtVar));
        assertEquals(now.getGahName() + " gah", text(R.id.txtGah));
        assertEquals(String.valueOf(now.get(ParsiCalendar.YEAR)), text(R.id.txtYear));

        ViewGroup events = activity.findViewById(R.id.layoutEvents);
        assertEquals(2, events.getChildCount());
        assertEquals("Jashan at the agiary", ((TextView) events.getChildAt(0).findViewById(R.id.eventDetails)).getText().toString());
        assertEquals("Monthly prayer", ((TextView) events.getChildAt(1).findViewById(R.id.eventDetails)).getText().toString());

        // A tap on an event opens it for editing.
        events.getChildAt(0).findViewById(R.id.eventDetails).performClick();
        Intent edit = nextActivity(activity);
        assertEquals(AddEventActivity.class.getName(), edit.getComponent().getClassName());
        // The id extra carries the details text, since addEvent gives the event its details as its
        // id too.
        assertEquals("Jashan at the agiary", edit.getStringExtra("EXTRA_EVENT_ID"));
    }

    @Test
    public void buttonsSwipesAndTodayMoveThroughDays() throws Exception {
        start();
        ParsiCalendar expected = now();

        activity.findViewById(R.id.btnDateR).performClick();
        // Each step is also applied to the expected calendar, so the check needs no knowledge of
        // month or year lengths.
        expected.nextDay();
        assertEquals(expected.getRojName(), text(R.id.txtRoj).replace(" roj", ""));

        // A left swipe moves forward one day, like the right day button.
        swipeLeft(activity.findViewById(R.id.txtRoj));
        expected.nextDay();
        assertEquals(expected.getRojName(), text(R.id.txtRoj).replace(" roj", ""));

        activity.findViewById(R.id.btnMahR).performClick();
        expected.nextMonth();
        assertEquals(expected.getMahName(), text(R.id.txtMah).replace(" mah", ""));

        activity.findViewById(R.id.btnSalL).performClick();
        // btnSalL moves back one year.
        expected.previousYear();
        assertEquals(expected.getSalName() + " Y.Z.", text(R.id.txtSal));

        // A tap on the date opens a date picker; the time stays.
        tap(activity.findViewById(R.id.txtDate));
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateDate(2025, Calendar.AUGUST, 16);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("16 Aug 2025", text(R.id.txtDate));
        // The Y.Z. year follows from the picked Gregorian date through the calendar's conversion.
        assertEquals("1395 Y.Z.", text(R.id.txtSal));

        // Today brings every field back to the current date, checked against a fresh now().
        shadowOf(activity).clickMenuItem(R.id.menuToday);
        assertEquals(now().getSalName() + " Y.Z.", text(R.id.txtSal));
        assertEquals(now().getRojName(), text(R.id.txtRoj).replace(" roj", ""));
    }

    @Test
    public void aPickFromTheListMovesTheField() throws Exception {
        start();
        // A cancelled list moves nothing.
        tap(activity.findViewById(R.id.txtYear));
        // Cancelling the year list leaves the calendar as it was, which the later EXTRA_SELECTED
        // and YEAR checks depend on.
        shadowOf(activity).receiveResult(nextActivity(activity), Activity.RESULT_CANCELED, null);
        tap(activity.findViewById(R.id.txtMah));
        Intent list = nextActivity(activity);
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        // EXTRA_SELECTED carries the current mah into the list.
        assertEquals(now().get(ParsiCalendar.MAH), list.getIntExtra("EXTRA_SELECTED", 0));

        // The list shows one row per name and answers with the tapped row.
        ListActivity listActivity = Robolectric.buildActivity(ListActivity.class, list).setup().get();
        RecyclerView rows = listActivity.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(CalendarValue.MAH.length, rows.getAdapter().getItemCount());
        layout(rows);
        // The row at position 3 comes back as EXTRA_SELECTED 3 and becomes mah 3, so list
        // positions map straight to mah numbers.
        TextView third = (TextView) rows.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Khordad", third.getText().toString());
        third.performClick();
        assertTrue(listActivity.isFinishing());
        Intent result = shadowOf(listActivity).getResultIntent();
        assertEquals(3, result.getIntExtra("EXTRA_SELECTED", 0));

        // Handing the result back changes only the mah; the year stays at today's.
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK, result);
        waitFor(() -> text(R.id.txtMah).equals("Khordad mah"));
        assertEquals(3, Common.ParsiCalendar.get(ParsiCalendar.MAH));
        assertEquals(now().get(ParsiCalendar.YEAR), Common.ParsiCalendar.get(ParsiCalendar.YEAR));
    }

    @Test
    public void menuOpensScreensAndBackTwiceLeaves() {
        start();
        shadowOf(activity).clickMenuItem(R.id.menuMonth);
        assertEquals(MonthActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menuListEvents);
        assertEquals(EventsActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        assertEquals(SettingsActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menuAbout);
        assertEquals(AboutActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menuShare);
        Intent share = nextActivity(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text ends with the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=quadavex.parsicalendar"));

        activity.onBackPressed();
        // The first back press does not leave.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The second one finishes the activity and clears Common.ParsiCalendar.
        assertTrue(activity.isFinishing());
        assertEquals(null, Common.ParsiCalendar);
    }
}

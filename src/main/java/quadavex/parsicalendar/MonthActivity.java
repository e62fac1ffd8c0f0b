/*
 * Builds a list with one text row per roj of the mah held in shownMah. The mah starts as the one
 * in Common.ParsiCalendar, and the arrow buttons page it backwards and forwards. Each row joins
 * the roj name, its Gregorian date and the events stored for both dates. The row of today's roj is
 * highlighted only when the shown mah is the mah of Common.ParsiCalendar.
 */
package quadavex.parsicalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import quadavex.database.EventModel;
import quadavex.database.ParsiCalendarDbHelper;
import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;
import quadavex.library.ParsiDateException;

/**
 * Every roj of one mah with its Gregorian date and events. A tap moves Common.ParsiCalendar to
 * that roj; back leaves it where it was.
 */
public class MonthActivity extends BaseAppCompatActivity {

    private RecyclerView recyclerView;
    // Day 1 of the mah on show; Common.ParsiCalendar moves only when a roj is tapped.
    private ParsiCalendar shownMah;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month);

        Common.addToolbar(this, "");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        try {
            shownMah = new ParsiCalendar(Common.ParsiCalendar.getCalendarType());
            // Hour 6 is the first hour of a roj, since the Parsi day begins at six, so this lands
            // on roj 1 itself.
            shownMah.goToParsiDate(Common.ParsiCalendar.get(ParsiCalendar.SAL), Common.ParsiCalendar.get(ParsiCalendar.MAH), 1, 6);
        } catch (ParsiDateException e) {
            e.printStackTrace();
        }

        findViewById(R.id.btnMonthL).setOnClickListener(v -> {
            // Only shownMah moves; Common.ParsiCalendar stays put until a row is tapped.
            shownMah.previousMonth();
            loadMonth();
        });
        findViewById(R.id.btnMonthR).setOnClickListener(v -> {
            shownMah.nextMonth();
            loadMonth();
        });

        Common.setColor(colorDark, findViewById(R.id.btnMonthL), findViewById(R.id.btnMonthR));
        Common.setColor(background, findViewById(R.id.page));

        loadMonth();
    }

    private void loadMonth() {
        int sal = shownMah.get(ParsiCalendar.SAL);
        int mah = shownMah.get(ParsiCalendar.MAH);
        getSupportActionBar().setTitle("  " + shownMah.getMahName() + " " + shownMah.getSalName());

        // Gives rows such as "15 Aug 2025, Fri".
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, EEE");
        ArrayList<String> rows = new ArrayList<>();
        // Opened for one load and closed after the loop, which also runs when a ParsiDateException
        // was caught.
        ParsiCalendarDbHelper db = new ParsiCalendarDbHelper(this);
        try {
            // Walks the days of the mah, so Gatha gets the calendar's own count of days.
            ParsiCalendar day = new ParsiCalendar(shownMah.getCalendarType());
            day.goToParsiDate(sal, mah, 1, 6);
            // Stops once nextDay reaches the next mah, so a 30-roj mah gives 30 rows and Gatha
            // gives 5, or 6 in a Fasli leap year.
            while (day.get(ParsiCalendar.MAH) == mah) {
                ArrayList<EventModel> events = db.getEvents(day.getCalendarType(), day.get(ParsiCalendar.MAH), day.get(ParsiCalendar.ROJ));
                // ENGLISH events are keyed by zero-based Gregorian month and date, so they are
                // appended after the Parsi ones for the same day.
                events.addAll(db.getEvents(ParsiCalendarType.ENGLISH, day.get(ParsiCalendar.MONTH), day.get(ParsiCalendar.DATE)));
                // Gatha roj names stand alone, as "Avardad-sal-Gah", so they get no " roj" suffix.
                String row = day.getRojName() + (mah == ParsiCalendar.MAH_GATHA ? "" : " roj") + "\n" + dateFormat.format(day.toGregorianDate());
                for (EventModel event : events) {
                    row += "\n\u2022 " + event.getDetails();
                }
                rows.add(row);
                day.nextDay();
            }
        } catch (ParsiDateException e) {
            e.printStackTrace();
        }
        db.close();

        boolean isCurrentMah = sal == Common.ParsiCalendar.get(ParsiCalendar.SAL) && mah == Common.ParsiCalendar.get(ParsiCalendar.MAH);
        // Row index is roj - 1; -1 matches no row, so nothing is highlighted.
        int selected = isCurrentMah ? Common.ParsiCalendar.get(ParsiCalendar.ROJ) - 1 : -1;
        recyclerView.setAdapter(new RecyclerAdapter(this, rows, selected, position -> {
            try {
                // sal and mah are the values captured for this list, and position + 1 turns the
                // row back into a roj; hour and minute are kept.
                Common.ParsiCalendar.goToParsiDate(sal, mah, position + 1,
                        Common.ParsiCalendar.get(ParsiCalendar.HOUR_OF_DAY), Common.ParsiCalendar.get(ParsiCalendar.MINUTE));
            } catch (ParsiDateException e) {
                e.printStackTrace();
            }
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }));
        // Row 0 is already in view, and -1 must not be scrolled to, so both are skipped.
        if (selected > 0) recyclerView.scrollToPosition(selected);
    }

    @Override
    protected boolean returnBack() {
        // No result is set, so the caller gets the default cancelled result.
        finish();
        return true;
    }
}

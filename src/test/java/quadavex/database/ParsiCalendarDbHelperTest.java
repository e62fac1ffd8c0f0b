/*
 * Runs ParsiCalendarDbHelper under Robolectric with the test application as its context, making a
 * new helper before each test. One test covers the duplicate rule of addEventIfNotExists and
 * deletion. The other covers the day, time, type and text queries. Results are compared as lists
 * of details, so the order of the rows matters too.
 */
package quadavex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quadavex.library.ParsiCalendarType;

@RunWith(RobolectricTestRunner.class)
public class ParsiCalendarDbHelperTest {

    private ParsiCalendarDbHelper db;

    @Before
    public void setUp() {
        db = new ParsiCalendarDbHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Keeps query order, so a toString comparison checks order as well as content.
     */
    private static ArrayList<String> details(ArrayList<EventModel> events) {
        ArrayList<String> list = new ArrayList<>();
        for (EventModel event : events) list.add(event.getDetails());
        return list;
    }

    @Test
    public void duplicatesDifferingOnlyInIdAreRefused() {
        assertTrue(db.addEventIfNotExists(new EventModel("a", "Navroz", 0, 0, 1, 1, 10, 0)));
        // Only the id differs from "a", so this counts as a duplicate; "c" differs in hour and "d"
        // in type, leaving 3 rows.
        assertFalse(db.addEventIfNotExists(new EventModel("b", "Navroz", 0, 0, 1, 1, 10, 0)));
        assertTrue(db.addEventIfNotExists(new EventModel("c", "Navroz", 0, 0, 1, 1, 11, 0)));
        assertTrue(db.addEventIfNotExists(new EventModel("d", "Navroz", 1, 0, 1, 1, 10, 0)));
        assertEquals(3, db.getAllEvents().size());

        db.deleteEvent("a");
        assertEquals(2, db.getAllEvents().size());
        // "navr" finds both "Navroz" rows, so the text search matches a lower-case part of the
        // details.
        assertEquals(2, db.getEvents("navr").size());
    }

    @Test
    public void dayQueriesTakeYearlyByMahAndRojAndMonthlyByRoj() {
        // Each call adds type, frequency, mah, roj, hour, minute in that order.
        db.addEventIfNotExists(new EventModel("1", "yearly here", 0, 0, 5, 5, 10, 0));
        db.addEventIfNotExists(new EventModel("2", "yearly other mah", 0, 0, 6, 5, 10, 0));
        db.addEventIfNotExists(new EventModel("3", "monthly same roj", 0, 1, 9, 5, 7, 15));
        db.addEventIfNotExists(new EventModel("4", "other type", 2, 0, 5, 5, 10, 0));
        db.addEventIfNotExists(new EventModel("5", "monthly other roj", 0, 1, 5, 6, 10, 0));

        // The yearly event needs both mah and roj; the monthly one (frequency 1) matches on roj 5
        // alone although its mah is 9.
        assertEquals("[yearly here, monthly same roj]", details(db.getEvents(ParsiCalendarType.SHENSHAI, 5, 5)).toString());
        // Adding 10:00 drops the monthly event stored at 07:15.
        assertEquals("[yearly here]", details(db.getEvents(ParsiCalendarType.SHENSHAI, 5, 5, 10, 0)).toString());
        // With mah 1 the yearly event is gone, but the monthly roj-5 event at 07:15 still matches.
        assertEquals("[monthly same roj]", details(db.getEvents(ParsiCalendarType.SHENSHAI, 1, 5, 7, 15)).toString());
        assertEquals("[other type]", details(db.getEvents(ParsiCalendarType.KADMI, 5, 5)).toString());
        // Every type-0 event counts here; only "other type" is left out.
        assertEquals(4, db.getEvents(ParsiCalendarType.SHENSHAI).size());
        assertEquals("[yearly here]", details(db.getEvents(ParsiCalendarType.SHENSHAI, "yearly here")).toString());
    }
}

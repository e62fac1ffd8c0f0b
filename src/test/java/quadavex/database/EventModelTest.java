/*
 * Tests EventModel.isValid and getParsiCalendar, building events through a helper with a fixed id
 * and details. The cases show the accepted ranges. Type runs from 0 to 3 and frequency is 0 or 1.
 * For types 0 to 2, mah runs from 1 to 13 and roj from 1 to 30. Hour runs from 0 to 23 and minute
 * from 0 to 59. The tests check the next occurrence against the current clock, so they assert a
 * range instead of a fixed date.
 */
package quadavex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

import quadavex.library.ParsiCalendar;

public class EventModelTest {

    /**
     * Arguments follow the constructor's order after id and details: type, frequency, mah, roj,
     * hour, minute.
     */
    private static EventModel event(int type, int frequency, int mah, int roj, int hour, int minute) {
        return new EventModel("id", "details", type, frequency, mah, roj, hour, minute);
    }

    @Test
    public void isValidChecksEachField() {
        // Roj 30 and 00:00 are the inclusive edges that must pass.
        assertTrue(event(0, 0, 1, 30, 0, 0).isValid());
        assertFalse("type", event(4, 0, 1, 1, 10, 0).isValid());
        assertFalse("frequency", event(0, 2, 1, 1, 10, 0).isValid());
        assertFalse("mah 0", event(0, 0, 0, 1, 10, 0).isValid());
        assertFalse("mah 14", event(2, 0, 14, 1, 10, 0).isValid());
        assertFalse("roj 0", event(0, 0, 1, 0, 10, 0).isValid());
        assertFalse("roj 31", event(0, 0, 1, 31, 10, 0).isValid());
        // Gatha, mah 13, allows 6 roj for type 1 but only 5 for types 0 and 2.
        assertTrue("fasli sixth gatha day", event(1, 0, 13, 6, 10, 0).isValid());
        assertFalse("fasli seventh gatha day", event(1, 0, 13, 7, 10, 0).isValid());
        assertFalse("shenshai sixth gatha day", event(0, 0, 13, 6, 10, 0).isValid());
        assertTrue("kadmi fifth gatha day", event(2, 0, 13, 5, 10, 0).isValid());
        assertFalse("hour 24", event(0, 0, 1, 1, 24, 0).isValid());
        assertFalse("minute 60", event(0, 0, 1, 1, 10, 60).isValid());
        assertFalse("minute -1", event(0, 0, 1, 1, 10, -1).isValid());
    }

    @Test
    public void englishEventsUseZeroBasedMonthsAndTheirLengths() {
        // Type 3 keeps a zero-based Calendar month in mah and the date in roj, checked against
        // that month's length.
        assertTrue("31 January", event(3, 0, 0, 31, 10, 0).isValid());
        // 29 February passes because it exists in leap years.
        assertTrue("29 February", event(3, 0, 1, 29, 10, 0).isValid());
        assertFalse("30 February", event(3, 0, 1, 30, 10, 0).isValid());
        assertFalse("31 April", event(3, 0, 3, 31, 10, 0).isValid());
        assertTrue("31 December", event(3, 0, 11, 31, 10, 0).isValid());
        assertFalse("month 12", event(3, 0, 12, 1, 10, 0).isValid());
        assertFalse("month -1", event(3, 0, -1, 1, 10, 0).isValid());
        // Frequency 1 does not lift the date limit.
        assertFalse("day 32", event(3, 1, 0, 32, 10, 0).isValid());
    }

    @Test
    public void nextOccurrenceMatchesTheEventWithinItsPeriod() {
        long now = System.currentTimeMillis();
        long day = 24L * 60 * 60 * 1000;

        ParsiCalendar yearly = event(0, 0, 1, 1, 10, 30).getParsiCalendar();
        assertEquals(1, yearly.get(ParsiCalendar.MAH));
        assertEquals(1, yearly.get(ParsiCalendar.ROJ));
        assertEquals(10, yearly.get(ParsiCalendar.HOUR_OF_DAY));
        assertEquals(30, yearly.get(ParsiCalendar.MINUTE));
        // A yearly event falls after now and within 366 days, which allows a full leap year ahead.
        assertTrue(yearly.toGregorianInMillis() > now && yearly.toGregorianInMillis() <= now + 366 * day);

        ParsiCalendar monthly = event(2, 1, 1, 16, 9, 0).getParsiCalendar();
        assertEquals(16, monthly.get(ParsiCalendar.ROJ));
        // For a monthly roj 16, the longest wait is from just after roj 16 of mah 12: 30 days,
        // plus the 5 Gatha days that are skipped, gives 35, within the 36 allowed.
        assertTrue(monthly.toGregorianInMillis() > now && monthly.toGregorianInMillis() <= now + 36 * day);

        ParsiCalendar english = event(3, 0, Calendar.MARCH, 21, 8, 0).getParsiCalendar();
        // English events are matched by Gregorian month and date, not by mah and roj.
        assertEquals(Calendar.MARCH, english.get(ParsiCalendar.MONTH));
        assertEquals(21, english.get(ParsiCalendar.DATE));
        assertTrue(english.toGregorianInMillis() > now && english.toGregorianInMillis() <= now + 366 * day);
    }
}

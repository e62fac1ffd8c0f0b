/*
 * Tests ParsiCalendar for each calendar type. It covers conversion from Gregorian to Parsi and
 * back, the day boundary at six in the morning, and Gatha length. It also covers stepping by day,
 * mah and sal, the gah and chog of a time and moving between them, and finding a Parsi date inside
 * a Gregorian year. Gregorian months use zero-based Calendar constants, and goToParsiDate takes
 * sal, mah, roj and then hour. The navigation methods return the calendar, so the tests chain
 * them.
 */
package quadavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;

import org.junit.Test;

public class ParsiCalendarTest {

    /**
     * Builds a calendar of the given type at a Gregorian date and time.
     */
    private static ParsiCalendar at(ParsiCalendarType type, int year, int month, int date, int hour, int minute) throws ParsiDateException {
        return new ParsiCalendar(type).goToGregorianDate(year, month, date, hour, minute);
    }

    private static void assertParsi(ParsiCalendar calendar, int sal, int mah, int roj) {
        assertEquals("sal", sal, calendar.get(ParsiCalendar.SAL));
        assertEquals("mah", mah, calendar.get(ParsiCalendar.MAH));
        assertEquals("roj", roj, calendar.get(ParsiCalendar.ROJ));
    }

    private static void assertGregorian(ParsiCalendar calendar, int year, int month, int date) {
        assertEquals("year", year, calendar.get(ParsiCalendar.YEAR));
        assertEquals("month", month, calendar.get(ParsiCalendar.MONTH));
        assertEquals("date", date, calendar.get(ParsiCalendar.DATE));
    }

    @Test
    public void convertsBothWaysForEachType() throws Exception {
        // Navroz: Shenshai on 15 Aug 2025, Kadmi a mah earlier, Fasli on 21 March.
        assertParsi(at(ParsiCalendarType.SHENSHAI, 2025, Calendar.AUGUST, 15, 12, 0), 1395, 1, 1);
        // ENGLISH gives the same sal, mah and roj as SHENSHAI for this date.
        assertParsi(at(ParsiCalendarType.ENGLISH, 2025, Calendar.AUGUST, 15, 12, 0), 1395, 1, 1);
        // Kadmi Navroz falls 30 days earlier: 16 July plus 30 days is 15 August.
        assertParsi(at(ParsiCalendarType.KADMI, 2025, Calendar.JULY, 16, 12, 0), 1395, 1, 1);
        assertParsi(at(ParsiCalendarType.FASLI, 2025, Calendar.MARCH, 21, 12, 0), 1394, 1, 1);

        // 17 Dec 2026 is 124 days after Navroz 1396 on 15 Aug 2026: 4 mah of 30 days plus 4, which
        // gives mah 5, roj 5.
        assertGregorian(new ParsiCalendar(ParsiCalendarType.SHENSHAI).goToParsiDate(1396, 5, 5, 12), 2026, Calendar.DECEMBER, 17);
        assertGregorian(new ParsiCalendar(ParsiCalendarType.KADMI).goToParsiDate(1396, 6, 5, 12), 2026, Calendar.DECEMBER, 17);
        assertGregorian(new ParsiCalendar(ParsiCalendarType.FASLI).goToParsiDate(1395, 10, 2, 12), 2026, Calendar.DECEMBER, 17);
        assertGregorian(new ParsiCalendar(ParsiCalendarType.FASLI).goToParsiDate(1393, 1, 1, 12), 2024, Calendar.MARCH, 21);

        // Before the 2001 anchor the walk goes backwards.
        ParsiCalendar old = at(ParsiCalendarType.SHENSHAI, 1999, Calendar.AUGUST, 22, 12, 0);
        assertParsi(old, 1369, 1, 1);
        assertGregorian(new ParsiCalendar(ParsiCalendarType.SHENSHAI).goToParsiDate(1369, 1, 1, 12), 1999, Calendar.AUGUST, 22);
        // The string gives the sal, mah name, roj name, weekday, gah and chog with its quality,
        // here at noon.
        assertEquals("1396 Amardad Asfandarmad Guruvar (Thu) Rapithwin Chal (Good)",
                at(ParsiCalendarType.SHENSHAI, 2026, Calendar.DECEMBER, 17, 12, 0).toParsiDateString());
    }

    @Test
    public void parsiDayChangesAtSixInTheMorning() throws Exception {
        // At 05:59 the civil date is already the 15th, but the roj is still the last Gatha day.
        ParsiCalendar before = at(ParsiCalendarType.SHENSHAI, 2025, Calendar.AUGUST, 15, 5, 59);
        assertParsi(before, 1394, 13, 5);
        assertEquals(15, before.get(ParsiCalendar.DATE));
        assertParsi(at(ParsiCalendarType.SHENSHAI, 2025, Calendar.AUGUST, 15, 6, 0), 1395, 1, 1);

        // An hour before 6 of a roj falls on the next civil date.
        ParsiCalendar early = new ParsiCalendar(ParsiCalendarType.SHENSHAI).goToParsiDate(1394, 13, 5, 3);
        assertGregorian(early, 2025, Calendar.AUGUST, 15);

        ParsiCalendar crossing = at(ParsiCalendarType.SHENSHAI, 2025, Calendar.AUGUST, 15, 5, 30);
        // 05:30 plus 45 minutes is 06:15, past six, so the roj moves to Navroz.
        crossing.addMinutes(45);
        assertParsi(crossing, 1395, 1, 1);
    }

    @Test
    public void gathaHasFiveDaysAndSixInAFasliLeapYear() throws Exception {
        assertEquals(5, gathaDays(ParsiCalendarType.SHENSHAI, 1395));
        assertEquals(5, gathaDays(ParsiCalendarType.KADMI, 1395));
        assertEquals(5, gathaDays(ParsiCalendarType.FASLI, 1393));
        // Fasli 1392 runs from 21 Mar 2023 to 20 Mar 2024 and takes in 29 Feb 2024, so its Gatha
        // has 6 days.
        assertEquals(6, gathaDays(ParsiCalendarType.FASLI, 1392));

        ParsiCalendar leap = at(ParsiCalendarType.FASLI, 2024, Calendar.MARCH, 20, 12, 0);
        assertParsi(leap, 1392, 13, 6);
        assertEquals("Avardad-sal-Gah", leap.getRojName());
        assertEquals("Gatha", leap.getMahName());
    }

    private static int gathaDays(ParsiCalendarType type, int sal) throws ParsiDateException {
        // Starts at noon on Gatha roj 1 and counts nextDay steps until the mah changes, which must
        // land on roj 1 of the next sal.
        ParsiCalendar calendar = new ParsiCalendar(type).goToParsiDate(sal, 13, 1, 12);
        int days = 0;
        while (calendar.get(ParsiCalendar.MAH) == 13) {
            days++;
            calendar.nextDay();
        }
        assertParsi(calendar, sal + 1, 1, 1);
        return days;
    }

    @Test
    public void monthsAndYearsWrapAtTheYearEnd() throws Exception {
        ParsiCalendar calendar = new ParsiCalendar(ParsiCalendarType.SHENSHAI).goToParsiDate(1394, 12, 30, 12);
        long start = calendar.toGregorianInMillis();
        calendar.nextMonth();
        // Roj 30 does not fit in Gatha, so Gatha is skipped too: 35 days in all.
        assertParsi(calendar, 1395, 1, 30);
        // Rounding turns the millisecond gap into whole days.
        assertEquals(35, Math.round((calendar.toGregorianInMillis() - start) / 86400000.0));
        calendar.previousMonth();
        // previousMonth undoes the skip and returns to mah 12, roj 30.
        assertParsi(calendar, 1394, 12, 30);

        ParsiCalendar gatha = new ParsiCalendar(ParsiCalendarType.SHENSHAI).goToParsiDate(1394, 13, 3, 12);
        // Gatha roj 3 becomes roj 3 of mah 1; three days back pass roj 2 and 1 and reach the fifth
        // Gatha roj.
        gatha.nextMonth();
        assertParsi(gatha, 1395, 1, 3);
        gatha.previousDay().previousDay().previousDay();
        assertParsi(gatha, 1394, 13, 5);

        ParsiCalendar shenshai = at(ParsiCalendarType.SHENSHAI, 2025, Calendar.AUGUST, 15, 12, 0).nextYear();
        assertParsi(shenshai, 1396, 1, 1);
        // Shenshai sal has no leap day and no 29 February falls in between, so nextYear lands on
        // the same civil date.
        assertGregorian(shenshai, 2026, Calendar.AUGUST, 15);
        // addYears with a negative count steps back; Fasli Navroz stays on 21 March.
        ParsiCalendar fasli = at(ParsiCalendarType.FASLI, 2024, Calendar.MARCH, 21, 12, 0).addYears(-1);
        assertParsi(fasli, 1392, 1, 1);
        assertGregorian(fasli, 2023, Calendar.MARCH, 21);
    }

    @Test
    public void gahFollowsSunriseAndSunset() throws Exception {
        // Each row is hour, minute and expected gah. On this date gah starts at 06:35, 12:00,
        // 15:00 and 18:35, and Ushahin starts again at midnight.
        int[][] cases = {{6, 34, ParsiCalendar.GAH_USHAHIN}, {6, 35, ParsiCalendar.GAH_HAVAN}, {11, 59, ParsiCalendar.GAH_HAVAN},
                {12, 0, ParsiCalendar.GAH_RAPITHWIN}, {15, 0, ParsiCalendar.GAH_UZIRIN}, {18, 34, ParsiCalendar.GAH_UZIRIN},
                {18, 35, ParsiCalendar.GAH_AIWISRUTHREM}, {23, 59, ParsiCalendar.GAH_AIWISRUTHREM}, {0, 0, ParsiCalendar.GAH_USHAHIN}};
        for (int[] c : cases) {
            assertEquals(c[0] + ":" + c[1], c[2], at(ParsiCalendarType.SHENSHAI, 2026, Calendar.DECEMBER, 17, c[0], c[1]).get(ParsiCalendar.GAH));
        }

        ParsiCalendar calendar = at(ParsiCalendarType.SHENSHAI, 2026, Calendar.DECEMBER, 17, 13, 10);
        // From 13:10 in Rapithwin, nextGah goes to 15:00, the start of Uzirin. prevGah then goes
        // back to 12:00, the start of Rapithwin.
        calendar.nextGah();
        assertEquals(15, calendar.get(ParsiCalendar.HOUR_OF_DAY));
        assertEquals(0, calendar.get(ParsiCalendar.MINUTE));
        calendar.prevGah();
        assertEquals(12, calendar.get(ParsiCalendar.HOUR_OF_DAY));
        assertEquals(0, calendar.get(ParsiCalendar.MINUTE));
        // From 12:00, goToGah moves ahead to the next Havan, which is on 18 December at 06:35.
        calendar.goToGah(ParsiCalendar.GAH_HAVAN);
        assertEquals(6, calendar.get(ParsiCalendar.HOUR_OF_DAY));
        assertEquals(35, calendar.get(ParsiCalendar.MINUTE));
        assertEquals(18, calendar.get(ParsiCalendar.DATE));
    }

    @Test
    public void chogFollowsTheWeekdayAndNinetyMinuteSlots() throws Exception {
        // 20 Dec 2026 is a Sunday (1): 08:30 gives 1 + 5 = 6, Chal; 06:40 gives Udyog.
        assertEquals(ParsiCalendar.CHOG_CHAL, at(ParsiCalendarType.SHENSHAI, 2026, Calendar.DECEMBER, 20, 8, 30).get(ParsiCalendar.CHOG));
        assertEquals(ParsiCalendar.CHOG_UDYOG, at(ParsiCalendarType.SHENSHAI, 2026, Calendar.DECEMBER, 20, 6, 40).get(ParsiCalendar.CHOG));
        // Saturday (7) at 08:10 gives 7 + 5 = 12, which wraps to 5, Shubh.
        ParsiCalendar saturday = at(ParsiCalendarType.SHENSHAI, 2026, Calendar.DECEMBER, 19, 8, 10);
        assertEquals(ParsiCalendar.CHOG_SHUBH, saturday.get(ParsiCalendar.CHOG));
        assertTrue(saturday.IsGoodChog());
        assertFalse(at(ParsiCalendarType.SHENSHAI, 2026, Calendar.DECEMBER, 20, 6, 40).IsGoodChog());

        ParsiCalendar calendar = at(ParsiCalendarType.SHENSHAI, 2026, Calendar.DECEMBER, 20, 7, 0);
        // Chog slots here begin at 06:40 and 08:10, so from 07:00 nextChog reaches 08:10 and
        // prevChog returns to 06:40.
        calendar.nextChog();
        assertEquals(8, calendar.get(ParsiCalendar.HOUR_OF_DAY));
        assertEquals(10, calendar.get(ParsiCalendar.MINUTE));
        calendar.prevChog();
        assertEquals(6, calendar.get(ParsiCalendar.HOUR_OF_DAY));
        assertEquals(40, calendar.get(ParsiCalendar.MINUTE));
        // From the Udyog slot, the first good slot is the Chal slot that begins at 08:10.
        calendar.nextGoodChog();
        assertTrue(calendar.IsGoodChog());
        assertEquals(ParsiCalendar.CHOG_CHAL, calendar.get(ParsiCalendar.CHOG));
    }

    @Test
    public void findsAParsiDateWithinAGregorianYear() throws Exception {
        // The sal is left to the method: Navroz that falls in 2026 is 15 Aug, with the given hour
        // and minute.
        ParsiCalendar calendar = new ParsiCalendar(ParsiCalendarType.SHENSHAI).goToParsiDateInGregorianYear(2026, 1, 1, 10, 30);
        assertGregorian(calendar, 2026, Calendar.AUGUST, 15);
        assertEquals(10, calendar.get(ParsiCalendar.HOUR_OF_DAY));
        assertEquals(30, calendar.get(ParsiCalendar.MINUTE));
        // A day in January is found too.
        ParsiCalendar january = new ParsiCalendar(ParsiCalendarType.SHENSHAI).goToGregorianDate(2026, Calendar.JANUARY, 10, 12, 0);
        // January 2026 lies in sal 1395, so the match is found by Gregorian year, not by sal
        // number.
        calendar = new ParsiCalendar(ParsiCalendarType.SHENSHAI).goToParsiDateInGregorianYear(2026, january.get(ParsiCalendar.MAH), january.get(ParsiCalendar.ROJ), 10);
        assertGregorian(calendar, 2026, Calendar.JANUARY, 10);
        // Reaching fail means no exception was thrown; catching ParsiDateException is the passing
        // path.
        try {
            // The sixth Gatha day exists only in a Fasli leap year; 2025 has none.
            new ParsiCalendar(ParsiCalendarType.FASLI).goToParsiDateInGregorianYear(2025, 13, 6);
            fail("expected ParsiDateException");
        } catch (ParsiDateException expected) {
        }
    }
}

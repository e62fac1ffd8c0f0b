/*
 * Converts between Gregorian dates and a Parsi calendar of twelve 30-day months plus a Gatha
 * period of five days (six for FASLI when the Gregorian year is a leap year), and also reports the
 * gah and choghadiya of the time of day. Each instance keeps a GregorianCalendar and a ParsiDate
 * that must describe the same moment; day steps move both together, while jumps to a Gregorian or
 * Parsi date reset both to a fixed anchor and walk one day at a time. The Parsi day here begins at
 * 06:00, so earlier clock times belong to the previous Parsi date. Navigation methods change this
 * object and return it for chaining.
 */
package quadavex.library;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ParsiCalendar {

    /**
     * Selectors for get(); YEAR reuses Calendar.YEAR, which is 1, so the codes 1 to 12 stay
     * distinct.
     */
    public final static int YEAR = Calendar.YEAR;
    public final static int MONTH = 2;
    public final static int DATE = 3;
    public final static int SAL = 4;
    public final static int MAH = 5;
    public final static int ROJ = 6;
    public final static int HOUR_OF_DAY = 7;
    public final static int MINUTE = 8;
    public final static int SECOND = 9;
    public final static int DAY_OF_WEEK = 10;
    public final static int GAH = 11;
    public final static int CHOG = 12;

    /**
     * Gatha day numbers, used as the roj while the month is MAH_GATHA.
     */
    public final static int GATHA_AHUNAVAD = 1;
    public final static int GATHA_USHTAVAD = 2;
    public final static int GATHA_SPENTOMAD = 3;
    public final static int GATHA_VOHUKHSHATHRA = 4;
    public final static int GATHA_VAHISHTOISHT = 5;
    public final static int GATHA_AVARDAD_SAL_GAH = 6;

    /**
     * Months 1 to 12 have 30 days; 13 is the Gatha period.
     */
    public final static int MAH_FRAVARDIN = 1;
    public final static int MAH_ARDIBEHEST = 2;
    public final static int MAH_KHORDAD = 3;
    public final static int MAH_TIR = 4;
    public final static int MAH_AMARDAD = 5;
    public final static int MAH_SHEHREVAR = 6;
    public final static int MAH_MEHER = 7;
    public final static int MAH_AVAN = 8;
    public final static int MAH_ADAR = 9;
    public final static int MAH_DAE = 10;
    public final static int MAH_BAHMAN = 11;
    public final static int MAH_ASFANDARMAD = 12;
    public final static int MAH_GATHA = 13;

    public final static int ROJ_HORMAZD = 1;
    public final static int ROJ_BAHMAN = 2;
    public final static int ROJ_ARDIBEHEST = 3;
    public final static int ROJ_SHEHREVAR = 4;
    public final static int ROJ_ASFANDARMAD = 5;
    public final static int ROJ_KHORDAD = 6;
    public final static int ROJ_AMARDAD = 7;
    public final static int ROJ_DAE_PA_ADAR = 8;
    public final static int ROJ_ADAR = 9;
    public final static int ROJ_AVAN = 10;
    public final static int ROJ_KHORSHED = 11;
    public final static int ROJ_MOHOR = 12;
    public final static int ROJ_TIR = 13;
    public final static int ROJ_GOSH = 14;
    public final static int ROJ_DAE_PA_MEHER = 15;
    public final static int ROJ_MEHER = 16;
    public final static int ROJ_SROSH = 17;
    public final static int ROJ_RASHNA = 18;
    public final static int ROJ_FRAVARDIN = 19;
    public final static int ROJ_BEHRAM = 20;
    public final static int ROJ_RAM = 21;
    public final static int ROJ_GOVAD = 22;
    public final static int ROJ_DAE_PA_DIN = 23;
    public final static int ROJ_DIN = 24;
    public final static int ROJ_ASHISHVANGH = 25;
    public final static int ROJ_ASHTAD = 26;
    public final static int ROJ_ASMAN = 27;
    public final static int ROJ_ZAMYAD = 28;
    public final static int ROJ_MARESPAND = 29;
    public final static int ROJ_ANERAN = 30;

    /**
     * Gah numbers returned by getGah and used to index CalendarValue.GAH.
     */
    public final static int GAH_HAVAN = 1;
    public final static int GAH_RAPITHWIN = 2;
    public final static int GAH_UZIRIN = 3;
    public final static int GAH_AIWISRUTHREM = 4;
    public final static int GAH_USHAHIN = 5;

    /**
     * Choghadiya numbers 1 to 7; AMRIT, LABH, SHUBH and CHAL are the ones IsGoodChog accepts.
     */
    public final static int CHOG_UDYOG = 1;
    public final static int CHOG_AMRIT = 2;
    public final static int CHOG_ROG = 3;
    public final static int CHOG_LABH = 4;
    public final static int CHOG_SHUBH = 5;
    public final static int CHOG_CHAL = 6;
    public final static int CHOG_KAAL = 7;

    /**
     * Anchor moment, 1 January 2001 06:00 in the default time zone; init pairs it with a Parsi
     * date for each calendar type, and every jump walks from here.
     */
    private final static GregorianCalendar refDate = new GregorianCalendar(2001, 0, 1, 6, 0, 0);
    private GregorianCalendar gDate;
    private ParsiDate pDate;
    /**
     * Times as HHMM integers, so 635 is 06:35 and 1835 is 18:35; only getGah reads them.
     */
    private int sunrise = 635;
    private int sunset = 1835;
    private ParsiCalendarType calendarType;

    /**
     * Returns -1 for any selector not listed; MONTH comes from Calendar and is zero-based, and
     * DAY_OF_WEEK runs 1 (Sunday) to 7.
     */
    public int get(int field) {
        switch (field) {
            case SAL:
                return this.pDate.Year;
            case MAH:
                return this.pDate.Month;
            case ROJ:
                return this.pDate.Date;
            case GAH:
                return this.getGah();
            case CHOG:
                return this.getChoghadiya();
            case YEAR:
                return gDate.get(Calendar.YEAR);
            case MONTH:
                return gDate.get(Calendar.MONTH);
            case DATE:
                return gDate.get(Calendar.DATE);
            case HOUR_OF_DAY:
                return gDate.get(Calendar.HOUR_OF_DAY);
            case MINUTE:
                return gDate.get(Calendar.MINUTE);
            case SECOND:
                return gDate.get(Calendar.SECOND);
            case DAY_OF_WEEK:
                return gDate.get(Calendar.DAY_OF_WEEK);
            default:
                return -1;
        }
    }

    public int getSunrise() {
        return sunrise;
    }

    public void setSunrise(int sunrise) {
        this.sunrise = sunrise;
    }

    public int getSunset() {
        return sunset;
    }

    public void setSunset(int sunset) {
        this.sunset = sunset;
    }

    public String toParsiDateString() {
        return getSalName() + " " + getMahName() + " " + getRojName() + " " + getVarName() + " " + getGahName() + " " + getChogName();
    }

    public String toParsiDateRawString() {
        // Numbers are not padded, so a SHENSHAI calendar at its anchor gives "1370 5 14 6:0:0".
        return this.pDate.Year + " " + this.pDate.Month + " " + this.pDate.Date + " " + gDate.get(Calendar.HOUR_OF_DAY) + ":" + gDate.get(Calendar.MINUTE) + ":" + gDate.get(Calendar.SECOND);
    }

    public String toGregorianDateString() {
        return gDate.getTime().toString();
    }

    public long toGregorianInMillis() {
        return gDate.getTimeInMillis();
    }

    public Date toGregorianDate() {
        return gDate.getTime();
    }

    public Calendar toGregorianCalendar() {
        // Returns the internal instance, so changing it moves the Gregorian side without updating
        // the Parsi date.
        return gDate;
    }

    /**
     * The check validates the anchor Parsi date that init chooses for the type.
     */
    public ParsiCalendar(ParsiCalendarType calendarType) throws ParsiDateException {
        this.calendarType = calendarType;
        init();
        if (!isValid()) {
            throw new ParsiDateException();
        }
    }

    public ParsiCalendar(ParsiCalendarType calendarType, Calendar value) throws ParsiDateException {
        // Sets up the anchor, then converts the given moment, which resets to the anchor a second
        // time.
        this(calendarType);
        goToGregorianDate(value);
    }

    public ParsiCalendar(ParsiCalendarType calendarType, ParsiDate initialDate) throws ParsiDateException {
        this(calendarType);
        goToParsiDate(initialDate);
    }

    public ParsiCalendarType getCalendarType() {
        return this.calendarType;
    }

    private void init() throws ParsiDateException {
        // A fresh clone, so later add calls never move the shared anchor.
        gDate = (GregorianCalendar) refDate.clone();
        // Each case pairs the anchor moment with the Parsi date this code treats as its date; a
        // null type makes the switch throw NullPointerException.
        switch (this.calendarType) {
            case ENGLISH:
            case SHENSHAI:
                pDate = new ParsiDate(1370, 5, 14);
                break;
            case KADMI:
                pDate = new ParsiDate(1370, 6, 14);
                break;
            case FASLI:
                pDate = new ParsiDate(1369, 10, 17);
                break;
        }
    }

    private boolean isValid() {
        if (pDate.Month < 1 || pDate.Month > 13 || pDate.Date < 1 || pDate.Date > maxDaysInMonth(pDate.Month)) {
            return false;
        }
        return true;
    }

    /**
     * Example: months 1 to 12 give 30; Gatha gives 6 only for FASLI while gDate sits in a
     * Gregorian leap year such as 2004, else 5; anything outside 1 to 13 gives 0.
     */
    private int maxDaysInMonth(int month) {
        if (month >= MAH_FRAVARDIN && month <= MAH_ASFANDARMAD) {
            return 30;
        } else if (month == MAH_GATHA) {
            if (this.calendarType == ParsiCalendarType.FASLI) {
                if (isLeapYear()) {
                    return 6;
                } else {
                    return 5;
                }
            } else {
                return 5;
            }
        } else {
            return 0;
        }
    }

    private boolean isLeapYear() {
        // Uses gDate's current Gregorian year, so the answer depends on where gDate is when asked;
        // the new calendar only supplies isLeapYear.
        GregorianCalendar cal = new GregorianCalendar();
        return cal.isLeapYear(this.gDate.get(Calendar.YEAR));
    }

    public ParsiCalendar nextYear() throws ParsiDateException {
        // A non-FASLI year is 12 x 30 + 5 = 365 days, so adding 365 days keeps the same month and
        // day; FASLI follows the Gregorian year instead.
        if (this.calendarType == ParsiCalendarType.FASLI) {
            this.gDate.add(Calendar.YEAR, 1);
        } else {
            this.gDate.add(Calendar.DATE, 365);
        }
        // init inside replaces this.gDate with a new clone, so the argument still holds the moved
        // moment while the Parsi date is rebuilt by walking from the anchor.
        this.goToGregorianDate(this.gDate);
        return this;
    }

    public ParsiCalendar previousYear() throws ParsiDateException {
        if (this.calendarType == ParsiCalendarType.FASLI) {
            this.gDate.add(Calendar.YEAR, -1);
        } else {
            this.gDate.add(Calendar.DATE, -365);
        }
        this.goToGregorianDate(this.gDate);
        return this;
    }

    /**
     * Each step reconverts from the anchor, so cost grows with both the count and the distance
     * from 2001.
     */
    public ParsiCalendar addYears(int ammount) throws ParsiDateException {
        if (ammount < 0) {
            for (int i = 0; i < (-ammount); i++) {
                this.previousYear();
            }
        } else {
            for (int i = 0; i < ammount; i++) {
                this.nextYear();
            }
        }
        return this;
    }

    /**
     * Keeps the roj and adds the current month's length, skipping the next month too when the roj
     * does not exist there. Example: Asfandarmad 10 adds 30 days to reach Gatha; 10 exceeds
     * Gatha's 5 days, so 5 more days lead to Fravardin 10 of the next year, 35 days later.
     */
    public ParsiCalendar nextMonth() {
        this.gDate.add(Calendar.DATE, this.maxDaysInMonth(this.pDate.Month));
        this.pDate.Month++;
        // From Gatha the month becomes 14, whose length is 0, so this branch adds no days and
        // bumps it to 15 before the wrap below.
        if (this.pDate.Date > this.maxDaysInMonth(this.pDate.Month)) {
            this.gDate.add(Calendar.DATE, this.maxDaysInMonth(this.pDate.Month));
            this.pDate.Month++;
        }
        // Month 14 or 15 wraps to Fravardin of the next year.
        if (this.pDate.Month > MAH_GATHA) {
            this.pDate.Month = MAH_FRAVARDIN;
            this.pDate.Year++;
        }
        return this;
    }

    /**
     * Mirror of nextMonth: step the month back first, then subtract the length of the month
     * entered. Example: Fravardin 10 goes to Gatha, minus 5 days, and since 10 exceeds 5, on to
     * Asfandarmad, minus 30 more days, landing on Asfandarmad 10 of the previous year.
     */
    public ParsiCalendar previousMonth() {
        this.pDate.Month--;
        if (this.pDate.Month < MAH_FRAVARDIN) {
            this.pDate.Month = MAH_GATHA;
            this.pDate.Year--;
        }
        this.gDate.add(Calendar.DATE, -this.maxDaysInMonth(this.pDate.Month));
        if (this.pDate.Date > this.maxDaysInMonth(this.pDate.Month)) {
            this.pDate.Month--;
            this.gDate.add(Calendar.DATE, -this.maxDaysInMonth(this.pDate.Month));
        }
        return this;
    }

    public ParsiCalendar addMonths(int ammount) {
        if (ammount < 0) {
            for (int i = 0; i < (-ammount); i++) {
                this.previousMonth();
            }
        } else {
            for (int i = 0; i < ammount; i++) {
                this.nextMonth();
            }
        }
        return this;
    }

    /**
     * Moves only the Parsi date; nextDay moves gDate alongside, while goToGregorianDate needs the
     * Parsi date alone shifted.
     */
    private void nextParsiDay() {
        this.pDate.Date++;
        if (this.pDate.Date > this.maxDaysInMonth(this.pDate.Month)) {
            this.pDate.Date = 1;
            this.pDate.Month++;
            if (this.pDate.Month > MAH_GATHA) {
                this.pDate.Month = MAH_FRAVARDIN;
                this.pDate.Year++;
            }
        }
    }

    private void previousParsiDay() {
        this.pDate.Date--;
        if (this.pDate.Date < 1) {
            this.pDate.Month--;
            if (this.pDate.Month < MAH_FRAVARDIN) {
                this.pDate.Month = MAH_GATHA;
                this.pDate.Year--;
            }
            // Set after the wrap so the length is that of the month stepped into, e.g. Gatha's 5
            // or 6 when leaving Fravardin 1.
            this.pDate.Date = this.maxDaysInMonth(this.pDate.Month);
        }
    }

    public ParsiCalendar nextDay() {
        this.gDate.add(Calendar.DATE, 1);
        nextParsiDay();
        return this;
    }

    public ParsiCalendar previousDay() {
        this.gDate.add(Calendar.DATE, -1);
        previousParsiDay();
        return this;
    }

    /**
     * Walks one day per iteration in either direction, so time grows linearly with the amount.
     */
    public ParsiCalendar addDays(long ammount) {
        if (ammount < 0) {
            for (int i = 0; i < (-ammount); i++) {
                this.previousDay();
            }
        } else {
            for (int i = 0; i < ammount; i++) {
                this.nextDay();
            }
        }
        return this;
    }

    /**
     * Changes the clock through gDate, then rebuilds the Parsi date from the anchor so crossing
     * 06:00 also moves the Parsi day.
     */
    public ParsiCalendar addHours(int ammount) throws ParsiDateException {
        this.gDate.add(Calendar.HOUR_OF_DAY, ammount);
        return this.goToGregorianDate(this.gDate);
    }

    public ParsiCalendar addMinutes(int ammount) throws ParsiDateException {
        this.gDate.add(Calendar.MINUTE, ammount);
        return this.goToGregorianDate(this.gDate);
    }

    public ParsiCalendar addSeconds(int ammount) throws ParsiDateException {
        this.gDate.add(Calendar.SECOND, ammount);
        return this.goToGregorianDate(this.gDate);
    }

    private int getGah() {
        int gah;
        // Clock time as HHMM, e.g. 14:05 gives 1405; seconds are ignored.
        int time = this.gDate.get(Calendar.HOUR_OF_DAY) * 100 + this.gDate.get(Calendar.MINUTE);
        // With the default sunrise and sunset: 06:35–11:59 Havan, 12:00–14:59 Rapithwin,
        // 15:00–18:34 Uzirin, 18:35–23:59 Aiwisruthrem, 00:00–06:34 Ushahin.
        if (time >= this.sunrise && time < 1200) {
            gah = GAH_HAVAN;
        } else if (time >= 1200 && time < 1500) {
            gah = GAH_RAPITHWIN;
        } else if (time >= 1500 && time < this.sunset) {
            gah = GAH_UZIRIN;
        } else if (time < this.sunset && time >= 0 && time < this.sunrise) {
            gah = GAH_USHAHIN;
        } else {
            gah = GAH_AIWISRUTHREM;
        }
        return gah;
    }

    /**
     * Jumps by hours until the gah changes, steps back one hour into the old gah, then walks
     * minutes to the first minute of the new one. Example: from 10:20 it reaches 12:20, backs to
     * 11:20 and stops at 12:00, keeping the seconds field. Each step reconverts from the anchor.
     */
    public ParsiCalendar nextGah() throws ParsiDateException {
        int init = this.getGah();
        while (init == this.getGah()) {
            this.addHours(1);
        }
        this.addHours(-1);
        while (init == this.getGah()) {
            this.addMinutes(1);
        }
        return this;
    }

    /**
     * Finds the start of the previous gah: hours back until leaving the current gah, hours back
     * again until leaving that one, then minutes forward to its first minute. Example with
     * defaults: from 13:10 it reaches 11:10 (Havan), then 06:10 (Ushahin), then walks forward to
     * 06:35.
     */
    public ParsiCalendar prevGah() throws ParsiDateException {
        int init = this.getGah();
        while (init == this.getGah()) {
            this.addHours(-1);
        }
        int dest = this.getGah();
        while (dest == this.getGah()) {
            this.addHours(-1);
        }
        while (dest != this.getGah()) {
            this.addMinutes(1);
        }
        return this;
    }

    /**
     * gah must be 1 to 5, since the loops run until getGah returns it; the hour search goes
     * forward, then the minute walk finds where the target begins.
     */
    public ParsiCalendar goToGah(int gah) throws ParsiDateException {
        while (gah != this.getGah()) {
            this.addHours(1);
        }
        this.addHours(-1);
        while (gah != this.getGah()) {
            this.addMinutes(1);
        }
        return this;
    }

    /**
     * The result is always 1 to 7: weekday 1 to 7 plus an offset of at most 6 gives at most 13,
     * and values over 7 drop by 7. Example: Monday (2) at 13:00 is in the 12:40–14:10 slot, offset
     * 6, giving 8 and then 1, Udyog. Slots are fixed 90-minute windows from 06:40 and ignore
     * sunrise and sunset.
     */
    private int getChoghadiya() {
        // The weekday is shifted by an offset that depends on the time slot
        int count = this.gDate.get(Calendar.DAY_OF_WEEK);
        int time = this.gDate.get(Calendar.HOUR_OF_DAY) * 100 + this.gDate.get(Calendar.MINUTE);
        // Empty branches mean an offset of 0.
        if (time >= 640 && time < 810) {
        } else if (time >= 810 && time < 940) {
            count = count + 5;
        } else if (time >= 940 && time < 1110) {
            count = count + 3;
        } else if (time >= 1110 && time < 1240) {
            count = count + 1;
        } else if (time >= 1240 && time < 1410) {
            count = count + 6;
        } else if (time >= 1410 && time < 1540) {
            count = count + 4;
        } else if (time >= 1540 && time < 1710) {
            count = count + 2;
        } else if (time >= 1710 && time < 1840) {
        } else if (time >= 1840 && time < 2010) {
            count = count + 4;
        } else if (time >= 2010 && time < 2140) {
            count = count + 1;
        } else if (time >= 2140 && time < 2310) {
            count = count + 5;
        } else if (time >= 2310 || time < 40) {
            count = count + 2;
        } else if (time >= 40 && time < 210) {
            count = count + 6;
        } else if (time >= 210 && time < 340) {
            count = count + 3;
        } else if (time >= 340 && time < 510) {
        } else if (time >= 510 && time < 640) {
            count = count + 4;
        }

        if (count > 7) {
            count = count % 7;
        }
        return count;
    }

    /**
     * Same hour-then-minute search as nextGah, applied to the choghadiya value.
     */
    public ParsiCalendar nextChog() throws ParsiDateException {
        int init = this.getChoghadiya();
        while (init == this.getChoghadiya()) {
            this.addHours(1);
        }
        this.addHours(-1);
        while (init == this.getChoghadiya()) {
            this.addMinutes(1);
        }
        return this;
    }

    /**
     * Same shape as prevGah: lands on the first minute of the previous choghadiya.
     */
    public ParsiCalendar prevChog() throws ParsiDateException {
        int init = this.getChoghadiya();
        while (init == this.getChoghadiya()) {
            this.addHours(-1);
        }
        int dest = this.getChoghadiya();
        while (dest == this.getChoghadiya()) {
            this.addHours(-1);
        }
        while (dest != this.getChoghadiya()) {
            this.addMinutes(1);
        }
        return this;
    }

    /**
     * chog must be 1 to 7, or the hourly search never ends.
     */
    public ParsiCalendar goToChog(int chog) throws ParsiDateException {
        while (chog != this.getChoghadiya()) {
            this.addHours(1);
        }
        this.addHours(-1);
        while (chog != this.getChoghadiya()) {
            this.addMinutes(1);
        }
        return this;
    }

    /**
     * Always moves at least once, so a good current period is passed over for the next good one.
     */
    public ParsiCalendar nextGoodChog() throws ParsiDateException {
        do {
            this.nextChog();
        } while (!this.IsGoodChog());
        return this;
    }

    public boolean IsGoodChog() {
        int chog = this.getChoghadiya();
        return (chog == CHOG_AMRIT || chog == CHOG_LABH || chog == CHOG_SHUBH || chog == CHOG_CHAL);
    }

    public String getRojName() {
        // During Gatha the day number indexes the Gatha names, otherwise the 30 roj names.
        return this.pDate.Month == MAH_GATHA ? CalendarValue.GATHA[this.pDate.Date] : CalendarValue.ROJ[this.pDate.Date];
    }

    public String getMahName() {
        return CalendarValue.MAH[this.pDate.Month];
    }

    public String getGahName() {
        return CalendarValue.GAH[this.getGah()];
    }

    public String getChogName() {
        return CalendarValue.CHOG[this.getChoghadiya()];
    }

    public String getVarName() {
        return CalendarValue.VAR[this.gDate.get(Calendar.DAY_OF_WEEK)];
    }

    public String getSalName() {
        return String.valueOf(this.pDate.Year);
    }

    /**
     * Resets to the anchor, then counts whole days between the anchor and the input's date at
     * 06:00. Dividing by a day and rounding absorbs 23- or 25-hour days from daylight-saving
     * shifts; e.g. 3 January 2001 at any hour gives 2 days.
     */
    public ParsiCalendar goToGregorianDate(Calendar gregorianDate) throws ParsiDateException {
        init();
        Calendar factor = (Calendar) gregorianDate.clone();
        factor.set(Calendar.HOUR_OF_DAY, 6);
        factor.set(Calendar.MINUTE, 0);
        factor.set(Calendar.SECOND, 0);
        factor.set(Calendar.MILLISECOND, 0);
        addDays(Math.round((factor.getTimeInMillis() - this.gDate.getTimeInMillis()) / (24f * 60f * 60f * 1000f)));
        // Before 06:00 the Parsi day has not begun, so only the Parsi date steps back while gDate
        // keeps the Gregorian date.
        if (gregorianDate.get(Calendar.HOUR_OF_DAY) < 6) {
            this.previousParsiDay();
        }
        // The input's clock time is copied only after the day walk, which ran at 06:00.
        this.gDate.set(Calendar.HOUR_OF_DAY, gregorianDate.get(Calendar.HOUR_OF_DAY));
        this.gDate.set(Calendar.MINUTE, gregorianDate.get(Calendar.MINUTE));
        this.gDate.set(Calendar.SECOND, gregorianDate.get(Calendar.SECOND));
        this.gDate.set(Calendar.MILLISECOND, gregorianDate.get(Calendar.MILLISECOND));
        return this;
    }

    public ParsiCalendar goToGregorianDate(int year, int month, int date, int hour, int min, int sec) throws ParsiDateException {
        // month is zero-based as in Calendar, and getInstance uses the default time zone.
        Calendar dt = Calendar.getInstance();
        dt.set(year, month, date, hour, min, sec);
        return this.goToGregorianDate(dt);
    }

    public ParsiCalendar goToGregorianDate(int year, int month, int date, int hour, int min) throws ParsiDateException {
        return this.goToGregorianDate(year, month, date, hour, min, 0);
    }

    public ParsiCalendar goToGregorianDate(int year, int month, int date, int hour) throws ParsiDateException {
        return this.goToGregorianDate(year, month, date, hour, 0, 0);
    }

    public ParsiCalendar goToGregorianDate(int year, int month, int date) throws ParsiDateException {
        // Hour 0 is before 06:00, so this yields the Parsi date that began on the previous
        // Gregorian day.
        return this.goToGregorianDate(year, month, date, 0, 0, 0);
    }

    /**
     * Resets to the anchor, picks a direction by comparing year, then month, then day, and walks a
     * day at a time until the fields match, leaving gDate at 06:00 of that Parsi day. The date
     * must exist for this calendar type, or no step ever matches it.
     */
    public ParsiCalendar goToParsiDate(ParsiDate date) throws ParsiDateException {
        init();
        if (date.Year > this.pDate.Year
                || (date.Year == this.pDate.Year && date.Month > this.pDate.Month)
                || (date.Year == this.pDate.Year && date.Month == this.pDate.Month
                && date.Date > this.pDate.Date)) {
            while (!(this.pDate.equals(date))) {
                nextDay();
            }
        } else {
            while (!(this.pDate.equals(date))) {
                previousDay();
            }
        }
        return this;
    }

    public ParsiCalendar goToParsiDate(int year, int month, int date, int hour, int min, int sec) throws ParsiDateException {
        this.goToParsiDate(new ParsiDate(year, month, date));
        this.gDate.set(Calendar.HOUR_OF_DAY, hour);
        this.gDate.set(Calendar.MINUTE, min);
        this.gDate.set(Calendar.SECOND, sec);
        this.gDate.set(Calendar.MILLISECOND, 0);
        // Hours before 06:00 belong to the end of the Parsi day, on the next Gregorian date.
        // Example: a Parsi day starting at 06:00 on 2 January with hour 3 ends up at 3 January
        // 03:00.
        if (hour < 6) {
            this.gDate.add(Calendar.DATE, 1);
        }
        return this;
    }

    public ParsiCalendar goToParsiDate(int year, int month, int date, int hour, int min) throws ParsiDateException {
        return this.goToParsiDate(year, month, date, hour, min, 0);
    }

    public ParsiCalendar goToParsiDate(int year, int month, int date, int hour) throws ParsiDateException {
        return this.goToParsiDate(year, month, date, hour, 0, 0);
    }

    public ParsiCalendar goToParsiDate(int year, int month, int date) throws ParsiDateException {
        return this.goToParsiDate(year, month, date, 0, 0, 0);
    }

    public ParsiCalendar goToParsiDateInGregorianYear(int gYear, int pMonth, int pDate, int hour, int min, int sec) throws ParsiDateException {
        // Starts at the first Parsi moment of the Gregorian year; the target takes the Parsi year
        // found there, since only month and day are compared.
        this.goToGregorianDate(gYear, Calendar.JANUARY, 1, 6, 0, 0);
        ParsiDate destDate = new ParsiDate(this.pDate.Year, pMonth, pDate);
        while (!this.pDate.equalsIgnoreYear(destDate)) {
            this.nextDay();
            // The walk fails if it leaves gYear before meeting the month and day.
            if (this.gDate.get(Calendar.YEAR) > gYear) {
                throw new ParsiDateException();
            }
        }
        this.gDate.set(Calendar.HOUR_OF_DAY, hour);
        this.gDate.set(Calendar.MINUTE, min);
        this.gDate.set(Calendar.SECOND, sec);
        this.gDate.set(Calendar.MILLISECOND, 0);
        // As in goToParsiDate, an early hour moves gDate to the next Gregorian date, which may be
        // 1 January of the following year.
        if (hour < 6) {
            this.gDate.add(Calendar.DATE, 1);
        }
        return this;
    }

    public ParsiCalendar goToParsiDateInGregorianYear(int gYear, int pMonth, int pDate, int hour, int min) throws ParsiDateException {
        return this.goToParsiDateInGregorianYear(gYear, pMonth, pDate, hour, min, 0);
    }

    public ParsiCalendar goToParsiDateInGregorianYear(int gYear, int pMonth, int pDate, int hour) throws ParsiDateException {
        return this.goToParsiDateInGregorianYear(gYear, pMonth, pDate, hour, 0, 0);
    }

    public ParsiCalendar goToParsiDateInGregorianYear(int gYear, int pMonth, int pDate) throws ParsiDateException {
        return this.goToParsiDateInGregorianYear(gYear, pMonth, pDate, 0, 0, 0);
    }
}

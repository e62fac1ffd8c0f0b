/*
 * Mutable year, month and day numbers of a Parsi date, whose fields ParsiCalendar reads and
 * changes directly; nothing here checks their ranges.
 */
package quadavex.library;

public class ParsiDate {

    public int Year;
    public int Month;
    public int Date;

    /**
     * Declares ParsiDateException but only stores the values.
     */
    public ParsiDate(int year, int month, int date) throws ParsiDateException {
        this.Year = year;
        this.Month = month;
        this.Date = date;
    }

    public ParsiDate(int year, int month) throws ParsiDateException {
        this(year, month, 1);
    }

    public ParsiDate(int year) throws ParsiDateException {
        this(year, 1, 1);
    }

    @Override
    public boolean equals(Object o1) {
        if (!(o1 instanceof ParsiDate)) {
            return false;
        }
        ParsiDate temp = (ParsiDate) o1;
        return (temp.Year == this.Year) && (temp.Month == this.Month) && (temp.Date == this.Date);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.Year, this.Month, this.Date);
    }

    /**
     * Compares month and day only; the argument is cast, so a non-ParsiDate throws
     * ClassCastException.
     */
    public boolean equalsIgnoreYear(Object o1) {
        ParsiDate temp = (ParsiDate) o1;
        return (temp.Month == this.Month) && (temp.Date == this.Date);
    }

    @Override
    public String toString() {
        // Indexes ROJ by Date, so Date must be 1 to 30 and Month 0 to 13.
        return this.Year + " " + CalendarValue.MAH[this.Month] + " " + CalendarValue.ROJ[this.Date];
    }
}

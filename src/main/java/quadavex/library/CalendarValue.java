/*
 * Holds the display names that ParsiCalendar and ParsiDate look up by index for months, days,
 * Gatha days, weekdays, gahs and choghadiya periods.
 */
package quadavex.library;

public class CalendarValue {

    /**
     * Index 0 is empty so the 1-based MAH_* numbers of ParsiCalendar index directly; index 13 is
     * the Gatha period.
     */
    public final static String[] MAH = {"",
            "Fravardin",
            "Ardibehest",
            "Khordad",
            "Tir",
            "Amardad",
            "Shehrevar",
            "Meher",
            "Avan",
            "Adar",
            "Dae",
            "Bahman",
            "Asfandarmad",
            "Gatha"
    };
    /**
     * Indexed by roj number 1 to 30, matching the ROJ_* constants.
     */
    public final static String[] ROJ = {"",
            "Hormazd",
            "Bahman",
            "Ardibehest",
            "Shehrevar",
            "Asfandarmad",
            "Khordad",
            "Amardad",
            "Dae-pa-Adar",
            "Adar",
            "Avan",
            "Khorshed",
            "Mohor",
            "Tir",
            "Gosh",
            "Dae-pa-Meher",
            "Meher",
            "Srosh",
            "Rashna",
            "Fravardin",
            "Behram",
            "Ram",
            "Govad",
            "Dae-pa-Din",
            "Din",
            "Ashishvangh",
            "Ashtad",
            "Asman",
            "Zamyad",
            "Marespand",
            "Aneran"
    };
    /**
     * Names for days 1 to 6 of the Gatha period; index 6 is reached only when Gatha has six days.
     */
    public final static String[] GATHA = {"",
            "Ahunavad",
            "Ushtavad",
            "Spentomad",
            "Vohukhshathra",
            "Vahishtoisht",
            "Avardad-sal-Gah"
    };
    /**
     * Indexed by Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday.
     */
    public final static String[] VAR = {"",
            "Ravivar (Sun)",
            "Soamvar (Mon)",
            "Mangalvar (Tue)",
            "Budhvar (Wed)",
            "Guruvar (Thu)",
            "Shukravar (Fri)",
            "Sanivar (Sat)"
    };
    public final static String[] GAH = {"",
            "Havan",
            "Rapithwin",
            "Uzirin",
            "Aiwisruthrem",
            "Ushahin"
    };
    /**
     * Indexed by CHOG_* values 1 to 7; the bracketed label matches the set that IsGoodChog
     * accepts.
     */
    public final static String[] CHOG = {"",
            "Udyog (Bad)",
            "Amrit (Good)",
            "Rog (Bad)",
            "Labh (Good)",
            "Shubh (Good)",
            "Chal (Good)",
            "Kaal (Bad)"
    };
    /**
     * Zero-based like Calendar.MONTH, unlike the other arrays here.
     */
    public final static String[] MONTH = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
}

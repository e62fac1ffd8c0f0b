/*
 * Checked exception ParsiCalendar throws when an anchor fails validation or a searched date is not
 * found.
 */
package quadavex.library;

public class ParsiDateException extends Exception {

    public ParsiDateException() {
    }

    public ParsiDateException(String message) {
        super(message);
    }
}

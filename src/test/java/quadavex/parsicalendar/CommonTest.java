/*
 * Checks the event line format in Common. eventToString writes an event as seven comma-separated
 * fields, quoted when asked, and stringToEvent reads either form back. Lines with too few fields,
 * or with a field that is not a number, end in the exceptions the parser throws.
 */
package quadavex.parsicalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import quadavex.database.EventModel;

public class CommonTest {

    @Test
    public void eventLinesRoundTripWithCommasInTheDetails() {
        EventModel event = new EventModel("id", "Tea, cake, and jashan", 1, 0, 13, 6, 18, 45);
        String quoted = Common.eventToString(event, true);
        // The quotes keep the commas in the details from splitting that field.
        assertEquals("\"Tea, cake, and jashan\",\"1\",\"0\",\"13\",\"6\",\"18\",\"45\"", quoted);

        // The unquoted line must read back the same way, so the commas in the details must not end
        // the first field.
        for (String line : new String[]{quoted, Common.eventToString(event, false)}) {
            EventModel back = Common.stringToEvent(line);
            assertEquals("Tea, cake, and jashan", back.getDetails());
            assertEquals(Common.eventToString(event, true), Common.eventToString(back, true));
        }
    }

    @Test
    public void brokenEventLinesThrow() {
        try {
            Common.stringToEvent("\"Tea\",\"1\",\"0\"");
            fail("too few fields");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        try {
            // "one" stands in the type field, where a number is parsed.
            Common.stringToEvent("Tea,one,0,1,1,10,0");
            fail("a field that is not a number");
        } catch (NumberFormatException expected) {
        }
    }
}

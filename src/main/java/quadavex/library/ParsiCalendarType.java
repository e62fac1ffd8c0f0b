/*
 * Names the four calendar variants ParsiCalendar handles, each with an integer code and a lookup
 * from that code.
 */
package quadavex.library;

import java.util.HashMap;
import java.util.Map;

public enum ParsiCalendarType {

    SHENSHAI(0),
    FASLI(1),
    KADMI(2),
    ENGLISH(3);

    private int value;
    private static Map map = new HashMap<>();

    private ParsiCalendarType(int value) {
        this.value = value;
    }

    static {
        for (ParsiCalendarType type : ParsiCalendarType.values()) {
            map.put(type.value, type);
        }
    }

    /**
     * An int overload beside the built-in valueOf(String); unknown codes give null.
     */
    public static ParsiCalendarType valueOf(int code) {
        return (ParsiCalendarType) map.get(code);
    }

    public int getValue() {
        return value;
    }
}

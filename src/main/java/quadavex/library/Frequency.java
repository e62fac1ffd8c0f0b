/*
 * Defines two repeat frequencies, each with an integer code, and a lookup from code back to
 * constant.
 */
package quadavex.library;

import java.util.HashMap;
import java.util.Map;

public enum Frequency {
    YEARLY(0),
    MONTHLY(1);

    private int value;
    private static Map map = new HashMap<>();

    private Frequency(int value) {
        this.value = value;
    }

    static {
        for (Frequency frequency : Frequency.values()) {
            map.put(frequency.value, frequency);
        }
    }

    /**
     * Returns null for a code with no constant.
     */
    public static Frequency valueOf(int code) {
        return (Frequency) map.get(code);
    }

    public int getValue() {
        return value;
    }
}

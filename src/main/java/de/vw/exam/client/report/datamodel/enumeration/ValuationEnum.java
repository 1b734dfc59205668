/*
 * Lists valuations in rising severity, parses text leniently and returns all constant names.
 */
package de.vw.exam.client.report.datamodel.enumeration;

/**
 * Valuation of a report, group, test, subtest or model message. The order is the severity:
 * aggregated valuations take the one with the highest ordinal.
 */
public enum ValuationEnum {
    /**
     * Reordering these changes the severity order, since it is the declaration order.
     */
    INFO, PASS, OPEN, FAIL, ERROR;

    /**
     * @return the constant whose name equals the given text ignoring case and surrounding blanks;
     *         INFO (the neutral valuation) for null or unknown text
     */
    public static ValuationEnum valueOfIgnoreCase(String name) {
        if (name != null) {
            for (ValuationEnum v : values()) {
                // Input is trimmed before comparing: " Fail " gives FAIL, while "passed" falls
                // through to INFO.
                if (v.name().equalsIgnoreCase(name.trim())) {
                    return v;
                }
            }
        }
        return INFO;
    }

    /**
     * @return the names of all constants in severity order
     */
    public static String[] getNames() {
        // Built from values(), so the array follows declaration order: INFO, PASS, OPEN, FAIL,
        // ERROR.
        ValuationEnum[] values = values();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].name();
        }
        return names;
    }
}

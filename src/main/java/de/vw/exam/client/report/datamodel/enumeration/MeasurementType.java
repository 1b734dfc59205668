/*
 * Maps stored measurement formats to their file extensions, and back from either a constant name
 * or an extension.
 */
package de.vw.exam.client.report.datamodel.enumeration;

/**
 * File format of a stored measurement.
 */
public enum MeasurementType {
    MDF4("mf4");

    private final String filetype;

    MeasurementType(String filetype) {
        this.filetype = filetype;
    }

    /**
     * @return the file extension (without dot)
     */
    public String getFiletype() {
        return filetype;
    }

    /**
     * @return the type whose name or file extension equals the given text ignoring case, null if
     *         none does
     */
    public static MeasurementType fromType(String type) {
        for (MeasurementType t : values()) {
            // E.g. "MF4" matches MDF4 by extension and "mdf4" by name; null or other text matches
            // nothing and gives null.
            if (t.name().equalsIgnoreCase(type) || t.filetype.equalsIgnoreCase(type)) {
                return t;
            }
        }
        return null;
    }
}

/*
 * Converts java.util.Date values and xs:dateTime strings to XMLGregorianCalendar through one
 * shared DatatypeFactory. The Ex model classes use of, and XmlFiles.time uses parse.
 */
package de.vw.exam.client.report.reportfile.model;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/** Conversion between java.util.Date and the xs:dateTime values of the report files. */
public final class XmlTime {

    /** The JDK's own factory, so no class loader lookup is needed (works inside OSGi). */
    private static final DatatypeFactory FACTORY = DatatypeFactory.newDefaultInstance();

    /**
     * No instances; only the static methods are used.
     */
    private XmlTime() {
    }

    /** The date in the default time zone (offset kept), or null for null. */
    public static XMLGregorianCalendar of(Date date) {
        if (date == null) {
            return null;
        }
        // A new GregorianCalendar uses the default time zone, so the result carries that zone's
        // offset at the given instant.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        return FACTORY.newXMLGregorianCalendar(cal);
    }

    /** Parses an xs:dateTime such as "2024-05-06T10:15:00.000+02:00"; null or blank gives null. */
    public static XMLGregorianCalendar parse(String lexical) {
        if (lexical == null || lexical.isBlank()) {
            return null;
        }
        // Trimmed first; a malformed value makes the factory throw IllegalArgumentException.
        return FACTORY.newXMLGregorianCalendar(lexical.trim());
    }
}

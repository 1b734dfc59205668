/*
 * Writes a report overview as an XML file named after the report id in the Activator temp path and
 * returns that file's URI. The output has a declaration, a stylesheet instruction, a Report root
 * and one self-closing Grp or Test element per node below the group named "root". Nested groups
 * are written after their parent's element rather than inside it, so the hierarchy shows only
 * through document order. All methods are static, and the constructor is private.
 */
package de.vw.exam.client.report.manager.factory;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.internal.Activator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

public class XMLReportFactory {

    /**
     * Element and attribute names of the output; the footer writes "</Report>" as literal text, so
     * it must change together with REPORT.
     */
    private static final String	REPORT				= "Report";
    private static final String	NAME				= "Name";
    private static final String	COMMENT				= "Comment";
    private static final String	VALUATION			= "Valuation";
    private static final String	FINAL_VALUATION		= "Final_Valuation";
    private static final String	VALUATION_COMMENT	= "ValuationComment";
    private static final String	ID					= "Id";

    private XMLReportFactory() {}

    /**
     * The stylesheet path is relative to the written file; the opening Report tag follows the
     * instruction on the same line, without a line break.
     */
    private static String getXMLHeader() {
        return new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append(Activator.CR)
                .append("<?xml-stylesheet type=\"text/xsl\" href=\"../xsl/")
                .append("report_overview.xsl")
                .append("\"?>")
                .append("<")
                .append(REPORT)
                .append(">")
                .append(Activator.CR)
                .toString();
    }

    private static String getXMLFooter() {
        return new StringBuilder()
                .append("</Report>")
                .append(Activator.CR)
                .toString();
    }

    /**
     * The path is plain concatenation, so the file lands inside the temp folder only if
     * getTempPath ends with a separator.
     */
    public static String getReportXML(Report report) throws IOException {
        File filePath = new File(new StringBuilder()
                .append(Activator.getTempPath())
                .append(report.getId())
                .append(".xml").toString());

        // Closing the writer flushes its UTF-8 bytes, which match the encoding stated in the
        // header.
        try (FileOutputStream stream = new FileOutputStream(filePath);
                OutputStreamWriter file = new OutputStreamWriter(stream, "UTF-8");) {
            file.write(getXMLHeader());
            Iterator<Grp> iterGrp = report.getGrps().iterator();
            while (iterGrp.hasNext()) {
                Grp g = iterGrp.next();
                // Only the first parentless group named "root" is expanded, and it writes only its
                // children, not itself; with no such group the file holds just the header and the
                // footer.
                if (g.getName().equals("root") && g.getParent() == null) {
                    Iterator<Grp> iterGrpChildren = g.getChildren().iterator();
                    while (iterGrpChildren.hasNext()) {
                        Grp g2 = iterGrpChildren.next();
                        writeGroupXML(g2, file);
                    }
                    break;
                }
            }
            file.write(getXMLFooter());
        }

        // The caller receives a file URI string such as "file:/…/<id>.xml" rather than the XML
        // text.
        return filePath.toURI().toString();
    }

    /**
     * Writes the group element, then walks getChildrenInOrder recursively; children that are
     * neither Test nor Grp are skipped.
     */
    private static void writeGroupXML(Grp grp, Writer file) throws IOException {
        // start group xml tag
        String initialVal = grp.getInitialValuation() == null ? " --- " : grp.getInitialValuation().name();
        file.write(new StringBuilder()
                .append("<")
                .append(Grp.class.getSimpleName())
                .append(" ")
                .append(NAME).append("=\"").append(encode(String.valueOf(grp.getName()))).append("\" ")
                .append(VALUATION).append("=\"").append(initialVal).append("\" ")
                .append(COMMENT).append("=\" --- \" ")
                .append(FINAL_VALUATION).append("=\"").append(grp.getValuation().name()).append("\" ")
                .append(VALUATION_COMMENT).append("=\" --- \" ")
                .append("/>")
                .append(Activator.CR)
                .toString());

        Iterator<?> iterO = grp.getChildrenInOrder().iterator();
        while (iterO.hasNext()) {
            Object o = iterO.next();
            if (o instanceof Test) {
                file.write(getTestXML((Test) o));
            } else if (o instanceof Grp) {
                writeGroupXML((Grp) o, file);
            }
        }

        // no end group xml tag, the tag is already closed with />
    }

    /**
     * Uses the group's attributes plus Id, but with real comments; a null comment becomes an empty
     * attribute, and the id is appended without encoding.
     */
    private static String getTestXML(Test test) {
        String initialVal = test.getInitialValuation() == null ? " --- " : test.getInitialValuation().name();
        return new StringBuilder()
                .append("<")
                .append(Test.class.getSimpleName())
                .append(" ")
                .append(NAME).append("=\"").append(encode(String.valueOf(test.getName()))).append("\" ")
                .append(VALUATION).append("=\"").append(initialVal).append("\" ")
                .append(COMMENT).append("=\"").append(encode(test.getTestComment())).append("\" ")
                .append(FINAL_VALUATION).append("=\"").append(test.getValuation().name()).append("\" ")
                .append(VALUATION_COMMENT).append("=\"").append(encode(test.getValuationComment())).append("\" ")
                .append(ID).append("=\"").append(test.getId()).append("\" ")
                .append("/>")
                .append(Activator.CR)
                .toString();
    }

    // Escapes XML special characters for attribute values
    private static String encode(String s) {
        // A test without comment (null) gets an empty attribute.
        if (s == null) {
            return "";
        }
        // "&" must be replaced first. Otherwise the "&" inside the entities added below would be
        // escaped again, e.g. "<" would become "&amp;lt;". Apostrophes can stay, because every
        // attribute is double-quoted.
        String s1 = s.replaceAll("&", "&amp;");
        // This escape matters because every attribute value is written between double quotes.
        s1 = s1.replaceAll("\"", "&quot;");
        // replace works literally, while replaceAll above uses regex and replacement patterns,
        // which give the same result for these characters; for example, a<b & "c" becomes a&lt;b
        // &amp; &quot;c&quot;.
        s1 = s1.replace("<", "&lt;");
        s1 = s1.replace(">", "&gt;");

        return s1;
    }
}

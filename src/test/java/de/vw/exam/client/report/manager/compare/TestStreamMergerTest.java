/*
 * Checks that TestStreamMerger combines two runs' subtest XML files into one document that the JDK
 * DOM parser accepts. Each test writes its runs to files in a JUnit temporary directory, through
 * run for a compact table subtest or indented for spaced simple subtests, and wraps them in
 * LocalFileStorage. It then merges them into an in-memory stream, parses that output and inspects
 * the merged rows by element name and by their state attribute.
 */
package de.vw.exam.client.report.manager.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Two runs of a test with a table subtest merge into a well-formed file that holds both rows. */
class TestStreamMergerTest {

    /**
     * JUnit makes a fresh directory for each test method, so the file names a, b, one and two
     * never collide between tests.
     */
    @TempDir
    Path dir;

    /** A test's subtests as XMLSubTestFactory writes them: one table subtest. */
    private LocalFileStorage run(String name, String valuation, String time) throws Exception {
        // Only the valuation and the time cell vary between runs, so merged rows can be told apart
        // by the first SubTestItem text. The trailing empty string makes the joined text end with
        // a newline.
        String xml = String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<?xml-stylesheet type=\"text/xsl\" href=\"../xsl/test_overview.xsl\"?><subtests>",
                "<TableSubtestGroup>", "<TableSubtest>", "<StartTime>6/3/25, 2:02 PM</StartTime>",
                "<Label><![CDATA[Heat-up time]]></Label>", "<Valuation>" + valuation + "</Valuation>",
                "<ValuationComment><![CDATA[]]></ValuationComment>",
                "<Final_Valuation>" + valuation + "</Final_Valuation>", "<Keys>time [s]limit [s]</Keys>",
                "<SubTestItems>", "<SubTestItem Key=\"time [s]\"><![CDATA[" + time + "]]></SubTestItem>",
                "<SubTestItem Key=\"limit [s]\"><![CDATA[120]]></SubTestItem>", "</SubTestItems>",
                "</TableSubtest>", "</TableSubtestGroup>", "</subtests>", "");
        // Files.writeString writes UTF-8 by default, matching the encoding the XML declaration
        // names.
        return new LocalFileStorage(Files.writeString(dir.resolve(name + ".xml"), xml).toFile());
    }

    @Test
    void tableSubtestsOfBothRunsShowSideBySide() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The left run a is FAIL with time 151 and the right run b is PASS with time 104, so the
        // rows are expected in that order as "left 151" and "right 104".
        new TestStreamMerger("Level3 a", "Level3 b").merge(out, "UTF-8", null, run("a", "FAIL", "151"),
                run("b", "PASS", "104"), null);
        NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray())).getElementsByTagName("TableSubtest");
        // The raw merged text is the failure message, so a wrong row count shows the whole output.
        assertEquals(2, rows.getLength(), out.toString());
        assertEquals("left 151", state(rows, 0));
        assertEquals("right 104", state(rows, 1));
    }

    @Test
    void indentationBetweenSubtestsIsKeptWhereOneRunHasASubtestMore() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Run one has only Door while run two has Door and Window, yet exactly two SimpleSubtest
        // elements are expected, the second marked right.
        new TestStreamMerger("a", "b").merge(out, "UTF-8", null, indented("one", "Door"),
                indented("two", "Door", "Window"), null);
        NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray())).getElementsByTagName("SimpleSubtest");
        assertEquals(2, rows.getLength(), out.toString());
        assertEquals("right", ((Element) rows.item(1)).getAttribute("state"));
    }

    /** Simple subtests with the given labels, indented. */
    private LocalFileStorage indented(String name, String... labels) throws Exception {
        // Unlike run, this puts line breaks and spaces between elements, so whitespace text nodes
        // sit between the subtests and around the group.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<subtests>\n");
        xml.append("  <SimpleSubtestGroup>\n");
        for (String label : labels) {
            xml.append("    <SimpleSubtest><Label>").append(label).append("</Label></SimpleSubtest>\n");
        }
        xml.append("  </SimpleSubtestGroup>\n</subtests>\n");
        return new LocalFileStorage(Files.writeString(dir.resolve(name + ".xml"), xml).toFile());
    }

    /**
     * Reduces a merged row to its state attribute and the text of its first SubTestItem, which in
     * run's layout is the time cell, giving for example "left 151".
     */
    private static String state(NodeList rows, int i) {
        Element row = (Element) rows.item(i);
        return row.getAttribute("state") + " " + row.getElementsByTagName("SubTestItem").item(0).getTextContent();
    }
}

/*
 * Shared DOM helpers for the report file parsers. read parses an IFileStore into a Document, root
 * checks the root tag, and child, children, attr and text pull values out. newRoot, add, the
 * setter forms of attr and text, and write build a document and store it. Values are written only
 * when non-null and read back as null when absent, so a null field survives a save and reload.
 * bool, integer, dbl and time turn attribute strings into typed values and keep null as null.
 * Every read, parse or write failure is reported as a CoreException built by error.
 */
package de.vw.exam.client.report.reportfile.control;

import de.vw.exam.client.report.reportfile.model.XmlTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM reading and writing shared by the file parsers. Uses the JDK's own XML implementation
 * (newDefaultInstance), so no class loader lookup is involved, inside OSGi or on a plain classpath.
 * Convention of the files: absent attribute or element = null.
 */
final class XmlFiles {

    /**
     * Plugin id put into every Status that error builds.
     */
    private static final String STATUS_ID = "de.vw.exam.client.report.reportfile";

    private XmlFiles() {
    }

    /** Reads the file into a DOM; DOCTYPEs (and so external entities) are refused. */
    static Document read(IFileStore store) throws CoreException {
        // try-with-resources closes the stream also when parsing throws.
        try (InputStream in = store.openInputStream(EFS.NONE, null)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            // With this feature set, any DOCTYPE declaration makes parse fail with a SAXException,
            // which the catch below turns into a CoreException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Silent handler: fatal errors are thrown, nothing is printed to stderr.
            builder.setErrorHandler(new DefaultHandler());
            // The store's URI becomes the document's system id, which the parser's error reports
            // can then refer to.
            return builder.parse(in, store.toURI().toString());
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw error("Cannot read " + store + ": " + e.getMessage(), e);
        }
    }

    /** The root element if it has the given name, otherwise a CoreException naming the expected kind. */
    static Element root(Document doc, IFileStore store, String name, String kind) throws CoreException {
        Element root = doc.getDocumentElement();
        // Compares the full tag name, so a root with another name or a prefix, such as
        // x:teachData, is rejected.
        if (!name.equals(root.getTagName())) {
            throw error(store + " is no " + kind + " (root element '" + root.getTagName() + "', expected '" + name + "')", null);
        }
        return root;
    }

    /** A new document with an empty root element of the given name. */
    static Element newRoot(String name) {
        try {
            // A fresh document not tied to any file; it is stored only when write is called.
            Document doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
            // appendChild returns the node it appended, so the cast yields the new root element.
            return (Element) doc.appendChild(doc.createElement(name));
        } catch (ParserConfigurationException e) {
            // Wrapped unchecked because newRoot declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the document of root as indented UTF-8, with an xml-stylesheet processing instruction
     * when stylesheet is neither null nor empty. Overwrites an existing file.
     */
    static void write(IFileStore store, Element root, String stylesheet) throws CoreException {
        // The writer fixes the encoding to UTF-8, which matches the declaration written by hand on
        // the next line.
        try (Writer out = new OutputStreamWriter(store.openOutputStream(EFS.NONE, null), StandardCharsets.UTF_8)) {
            // The declaration is written by hand and the transformer's own is suppressed, so the
            // stylesheet instruction can sit between the declaration and the root element.
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            if (stylesheet != null && !stylesheet.isEmpty()) {
                // Escaping & before the quote avoids escaping twice: a&"b first becomes a&amp;"b,
                // then a&amp;&quot;b, which stays a valid href value.
                out.write("<?xml-stylesheet type=\"text/xsl\" href=\""
                        + stylesheet.replace("&", "&amp;").replace("\"", "&quot;") + "\"?>\n");
            }
            Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets two spaces per nesting level, on top of the INDENT switch above.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(root), new StreamResult(out));
            // Ends the file with a newline after the root element.
            out.write("\n");
        } catch (IOException | TransformerException e) {
            throw error("Cannot write " + store + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw error(...) and the
     * compiler sees that the branch ends; cause may be null, as root passes.
     */
    static CoreException error(String message, Throwable cause) {
        return new CoreException(new Status(IStatus.ERROR, STATUS_ID, message, cause));
    }

    /** The attribute's value, or null if it is absent. */
    static String attr(Element e, String name) {
        // getAttributeNode tells an absent attribute (null) from an empty one (""), whereas
        // getAttribute returns "" for both.
        Attr a = e.getAttributeNode(name);
        return a == null ? null : a.getValue();
    }

    /** Sets the attribute to value.toString(); a null value writes nothing. */
    static void attr(Element e, String name, Object value) {
        if (value != null) {
            // Any object is accepted and its toString() form is written, so a Boolean becomes
            // "true" or "false", which bool reads back.
            e.setAttribute(name, clean(value.toString()));
        }
    }

    /** The text of the first child element of that name, or null if there is none. */
    static String text(Element e, String name) {
        Element c = child(e, name);
        // getTextContent joins the text of all descendants, so markup nested inside the element is
        // flattened.
        return c == null ? null : c.getTextContent();
    }

    /** Adds a child element holding value as text; a null value writes nothing. */
    static void text(Element e, String name, String value) {
        if (value != null) {
            // setTextContent stores the value as one text node; the transformer escapes characters
            // such as & and < on output.
            add(e, name).setTextContent(clean(value));
        }
    }

    /** Appends and returns a new child element. */
    static Element add(Element parent, String name) {
        // New children are always appended last, so the order of calls sets the document order.
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
    }

    /** The first child element of that name, or null. */
    static Element child(Element e, String name) {
        List<Element> list = children(e, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The child elements of that name (all child elements for null), in document order. */
    static List<Element> children(Element e, String name) {
        List<Element> result = new ArrayList<>();
        // Walks only direct children, unlike getElementsByTagName, which would also match deeper
        // descendants.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text, comment and other non-element nodes are skipped.
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** xs:boolean ("true"/"1" or "false"/"0"); null stays null. */
    static Boolean bool(String s) {
        if (s == null) {
            return null;
        }
        // Surrounding whitespace is tolerated: " 1 " gives TRUE, while "yes" or "" throws.
        String v = s.trim();
        if (v.equals("true") || v.equals("1")) {
            return Boolean.TRUE;
        }
        if (v.equals("false") || v.equals("0")) {
            return Boolean.FALSE;
        }
        // Unchecked, so it passes through callers that declare only CoreException.
        throw new IllegalArgumentException("Not a boolean: '" + s + "'");
    }

    /** An integer; null stays null, a malformed number throws NumberFormatException. */
    static Integer integer(String s) {
        // " 42 " gives 42, while "" or "4.2" throws NumberFormatException.
        return s == null ? null : Integer.valueOf(s.trim());
    }

    /** A double; null stays null, a malformed number throws NumberFormatException. */
    static Double dbl(String s) {
        // Double.valueOf also accepts forms such as "NaN", "Infinity" and "1e3".
        return s == null ? null : Double.valueOf(s.trim());
    }

    /** An xs:dateTime; null stays null. */
    static XMLGregorianCalendar time(String s) {
        // Unlike integer and dbl, a blank string gives null here instead of an exception.
        return XmlTime.parse(s);
    }

    /** Replaces the characters XML 1.0 cannot carry (control characters but tab, CR, LF) by U+FFFD. */
    private static String clean(String s) {
        return s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]", "\uFFFD");
    }
}

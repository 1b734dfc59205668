/*
 * Converts teach data files between their XML form and the TeachDataType model, using the XmlFiles
 * helpers for reading, element lookup and writing. parseFile fills the instance field that
 * getTeachData returns. Callers sharing the single instance must therefore read the result before
 * the next parse. saveFile works only from its arguments and touches no state. Item order is kept
 * in both directions. Attributes or elements missing from the file become null fields, and
 * saveFile leaves null fields out again, so a read followed by a save keeps that absence.
 */
package de.vw.exam.client.report.reportfile.control;

import static de.vw.exam.client.report.reportfile.control.XmlFiles.add;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.attr;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.child;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.children;
import static de.vw.exam.client.report.reportfile.control.XmlFiles.text;

import de.vw.exam.client.report.reportfile.model.teachData.FileType;
import de.vw.exam.client.report.reportfile.model.teachData.ObjectFactory;
import de.vw.exam.client.report.reportfile.model.teachData.TeachData;
import de.vw.exam.client.report.reportfile.model.teachData.TeachDataItemType;
import de.vw.exam.client.report.reportfile.model.teachData.TeachDataType;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;

/**
 * Reads and writes teach data files (root teachData with a testsuite attribute). Each item element
 * has identifier and test attributes, a callstack element and either a data element with the
 * teach data as text or a file element naming a file in the same folder.
 */
public class TeachDataFileParser {

    /**
     * Expected root element name: parseFile rejects any other root through XmlFiles.root, and
     * saveFile creates a root with this name.
     */
    private static final String ROOT = "teachData";

    private static final TeachDataFileParser INSTANCE = new TeachDataFileParser();

    /**
     * Result of the last successful parse; it is set only at the end of parseFile and reset at its
     * start.
     */
    private TeachDataType teachData;

    /** The shared instance. Its parse result is per instance, so read it right after parsing. */
    public static TeachDataFileParser getInstance() {
        return INSTANCE;
    }

    /**
     * Reads a teach data file; getTeachData() then holds its content (null after a failed read).
     *
     * @throws CoreException if the file cannot be read or is no teach data file
     */
    public void parseFile(IFileStore store) throws CoreException {
        // Cleared first so that, when read or root throws, getTeachData returns null rather than
        // the previous file's content.
        teachData = null;
        Element e = XmlFiles.root(XmlFiles.read(store), store, ROOT, "teach data file");
        ObjectFactory factory = new ObjectFactory();
        TeachDataType result = factory.createTeachDataType();
        result.setTestsuite(attr(e, "testsuite"));
        // Only direct item children are read, in document order; other child elements of the root
        // are ignored.
        for (Element i : children(e, "item")) {
            TeachDataItemType item = factory.createTeachDataItemType();
            item.setIdentifier(attr(i, "identifier"));
            item.setTest(attr(i, "test"));
            item.setCallstack(text(i, "callstack"));
            // Whether the data element is present, not its text, decides whether an item gets a
            // TeachData; an empty data element gives a TeachData whose text is the empty string.
            Element data = child(i, "data");
            if (data != null) {
                item.setData(factory.createTeachData());
                item.getData().setData(data.getTextContent());
            }
            // data and file are checked independently, so an item with both keeps both, and one
            // with neither leaves both null.
            Element file = child(i, "file");
            if (file != null) {
                item.setFile(factory.createFileType());
                item.getFile().setFilename(attr(file, "filename"));
            }
            result.getItems().add(item);
        }
        // Assigned only after every item is built, so a failure inside the loop never exposes a
        // partial result.
        teachData = result;
    }

    /** The content of the last file read, or null. */
    public TeachDataType getTeachData() {
        return teachData;
    }

    /** Writes data as a teach data file, overwriting an existing one. */
    public void saveFile(IFileStore store, TeachDataType data) throws CoreException {
        Element e = XmlFiles.newRoot(ROOT);
        // A null testsuite writes no attribute, which parseFile reads back as null.
        attr(e, "testsuite", data.getTestsuite());
        for (TeachDataItemType item : data.getItems()) {
            Element i = add(e, "item");
            attr(i, "identifier", item.getIdentifier());
            attr(i, "test", item.getTest());
            text(i, "callstack", item.getCallstack());
            TeachData inline = item.getData();
            if (inline != null) {
                // An inline block without text is written empty, so it is still read back as data.
                text(i, "data", inline.getData() == null ? "" : inline.getData());
            }
            FileType file = item.getFile();
            if (file != null) {
                attr(add(i, "file"), "filename", file.getFilename());
            }
        }
        // A null stylesheet writes no xml-stylesheet processing instruction.
        XmlFiles.write(store, e, null);
    }
}

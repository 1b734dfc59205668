/*
 * Editor input for CompareTestEditor. It holds the generated result file, the display name and the
 * tooltip, plus the two compared tests. Equality and hash code depend only on the two tests' ids,
 * so two inputs built for the same test pair count as equal. The workbench can then match an
 * already open compare editor for that pair instead of opening another. No image, persistence or
 * adapters are provided.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.datamodel.Test;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class CompareTestInput implements IEditorInput {
    /**
     * The HTML file the editor loads in its browser.
     */
    private final File resultFile;
    private final String name;
    private final String tooltiptext;
    /**
     * Used only for identity in equals and hashCode.
     */
    private Test origTest;
    private Test compareTest;

    public CompareTestInput (final String name, final String tooltiptext, final File file,
            final Test origTest, final Test compareTest) {
        super ();
        this.resultFile = file;
        this.name = name;
        this.tooltiptext = tooltiptext;
        this.origTest = origTest;
        this.compareTest = compareTest;
    }

    public File getFile () {
        return this.resultFile;
    }

    public boolean exists () {
        return false;
    }

    public ImageDescriptor getImageDescriptor () {
        return null;
    }

    public String getName () {
        return this.name;
    }

    public IPersistableElement getPersistable () {
        return null;
    }

    public String getToolTipText () {
        return this.tooltiptext;
    }

    public Object getAdapter (final Class adapter) {
        return null;
    }

    /**
     * Null fields contribute 0. The hash is built from the original and compared test ids.
     */
    @Override
    public int hashCode () {
        final int prime = 31;
        int result = 1;
        // Example: when both tests or both ids are null, the result is 31 * (31 * 1 + 0) + 0 =
        // 961. Swapping the two tests usually changes the hash, because the original test's id is
        // multiplied once more.
        result = prime * result + ((this.origTest == null || this.origTest.getId () == null) ? 0
                : this.origTest.getId ().hashCode ());
        result = prime * result + ((this.compareTest == null || this.compareTest.getId () == null) ? 0
                : this.compareTest.getId ().hashCode ());
        return result;
    }

    @Override
    public boolean equals (final Object obj) {
        if (obj instanceof CompareTestInput) {
            final CompareTestInput o = (CompareTestInput) obj;
            // Order-sensitive: comparing tests A against B is not equal to comparing B against A.
            // Both inputs' tests and ids are dereferenced directly here.
            if (o.origTest.getId ().equals (this.origTest.getId ()) &&
                    o.compareTest.getId ().equals (this.compareTest.getId ())) {
                return true;
            } else {
                return false;
            }
        }
        // Any object that is not a CompareTestInput falls back to Object identity, which is false
        // for another object.
        return super.equals (obj);
    }
}

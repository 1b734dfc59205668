package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.manager.internal.Activator;

import java.io.File;
import java.io.FileFilter;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * ImportDirLabelProvider - TreeViewer Label Provider for the import folder. 
 * 
 *
 */
public class ImportDirLabelProvider extends LabelProvider {

    
    /**
     * Returns the image to be shown for the given element. In case of directory
     * it is checked if the directory is a report folder or just any folder.
     * 
     * @param element
     *            the input element.
     * @return returns the image to show.
     */
    public Image getImage(Object element) {
        File file = (File) element;

        // check if the parent folder is a report folder
        FileFilter filter = new FileFilter() {
            // A folder counts as a report folder when it directly holds a file named after the
            // folder itself, e.g. folder "Foo" holding "Foo.xml". Only a backslash is treated as
            // the path separator here.
            public boolean accept(File pathname) {
                String name = pathname.getName();
                String parent = pathname.getParent();
                String parentFolderName = parent.substring(parent
                        .lastIndexOf('\\') + 1);
                if (pathname.isFile() && name.equals(parentFolderName + ".xml")) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        // listFiles returns null for a plain file, so files fall through to the simple folder
        // icon.
        File[] listFiles = file.listFiles(filter);

        // found a directory containing a report
        if ((listFiles != null && listFiles.length != 0)) {
            return Activator.getDefault().getImage("icons/obj16/dbReport.gif");
        } else {
        // just an simple directory
            return Activator.getDefault().getImage("icons/obj16/dbProject.gif");
        }

    }

    
    /**
     * Returns the text to show in the tree view.
     * @param element the input element
     * @return returns the simple name of the directory/report-file.
     */
    public String getText(Object element) {
        // Only the last name segment is shown, never the full path.
        File file = (File) element;
        return file.getName();
    }
}

/*
 * Feeds a tree viewer, using the directory typed into a Text widget as its single root and
 * expanding directories on demand. A directory that contains a report file named after itself is
 * shown as a leaf; any other directory lists its subdirectories. getElements must run first
 * because it creates both filters that getChildren uses.
 */
package de.vw.exam.client.report.manager.imp.xml;

import java.io.File;
import java.io.FileFilter;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Text;

/**
 * Content-Provider fuer TreeViewer
 */
class ImportDirContentProvider implements ITreeContentProvider {
	
	//Filter fuer das einlesen von Subdirs und Report-Files innerhalb der Unterverzeichnisse
	private FileFilter fileFilter;
	private FileFilter dirFilter;
	
	@Override
	public Object[] getElements(Object inputElement) {
		final Text input = (Text)inputElement;
		final File selFolder = new File(input.getText());
		
		fileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if(pathname.isFile()){
					String name = pathname.getName();
					
					/*
					 * Nur Reports akzeptieren, deren Name dem Muster
					 * "Name des Parent-Directories.xml" entspricht.
					 */
					String parent = pathname.getParent();
					// Example: for /data/Run1/Run1.xml the parent folder name is "Run1", so the
					// file is accepted; /data/Run1/other.xml is rejected.
					String parentFolderName = parent.substring(parent.lastIndexOf(File.separatorChar)+1);

					return pathname.isFile() && name.equals(parentFolderName + ".xml"); //$NON-NLS-1$
				}
				return false;
			}
		};
		
		dirFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()) {
					return true;
				}
				return false;
			}
		};
		
		return new File[]{selFolder};
	}
	
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	
	@Override
	public void dispose() {}
	
	@Override
	public Object[] getChildren(Object parentElement) {
		// A directory holding a matching report returns no children, which marks it as a report
		// folder. Files, and directories whose listing is null, also return an empty array.
		File parent = (File) parentElement;
		
		if(parent.isDirectory()) {
			File[] listFiles = parent.listFiles(fileFilter);
			if(listFiles != null && listFiles.length != 0 ){
				return new File[0];
			}
			
			listFiles = parent.listFiles(dirFilter);
			if(listFiles != null && listFiles.length != 0 ){
				return listFiles;
			}
			
		}
		return new File[0];
	}
	
	@Override
	public Object getParent(Object element) {
		File parent = (File) element;
		parent.getParentFile();
		return parent.getParentFile();
	}
	
	/**
	 * Always true, so every node shows an expand control until getChildren is asked for its
	 * children.
	 */
	@Override
	public boolean hasChildren(Object element) {
		// immer true
		return true;
	}
}

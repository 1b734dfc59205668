package de.vw.exam.client.report.manager.compare;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.mapping.IStorageMerger;

/**
 * Merges two test reports, marking the differing segments as left or right.
 */
public class TestStreamMerger implements IStorageMerger {
	/**
	 * f1 and f2 are only written into the output legend. If the system line separator is unset,
	 * "\n" is used.
	 */
	public TestStreamMerger(String f1, String f2) {
		file1 = f1;
		file2 = f2;
		lineSeparator= System.getProperty("line.separator"); //$NON-NLS-1$
		if (lineSeparator == null)
			lineSeparator= "\n"; //$NON-NLS-1$
	}

	/**
	 * Chosen by segment counts: more left than right gives REMOVED, fewer gives ADDED, and equal
	 * counts give CHANGED.
	 */
	private enum State {
		ADDED, REMOVED, CHANGED 
	}
    private final String file1;
    private final String file2;

	/*
	 * (non-Javadoc)
	 * @see IStorageMerger#merge(OutputStream, String, IStorage, IStorage, IStorage, IProgressMonitor)
	 */
	public IStatus merge(OutputStream output, String outputEncoding,
			IStorage ancestor, IStorage target, IStorage other,
			IProgressMonitor monitor) throws CoreException {

		// The ancestor is never read. Target becomes the left side and other the right side, both
		// decoded as UTF-8.
		TestComparator left;
		TestComparator right;

		try {
			left= new  TestComparator(target.getContents(), "utf-8"); //$NON-NLS-1$
			right= new  TestComparator(other.getContents(), "utf-8"); //$NON-NLS-1$
		}
		catch (UnsupportedEncodingException e) {
			// Failures are returned as an error status instead of being thrown.
			return new Status(IStatus.ERROR, "org.eclipse.compare", 1, "inputEncodingError", e); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "org.eclipse.compare", 1, e.getMessage(), e); //$NON-NLS-1$ 
		}

		try {
			// Compute the diff between left and right
			RangeDifference[] diffs= RangeDifferencer.findRanges(left, right);
			// For each diff, we have to write it with appropriate state
			for (int i = 0; i < diffs.length; i++) {
				RangeDifference rd= diffs[i];
				if (rd.kind() == RangeDifference.NOCHANGE) {
					// Unchanged segments are written once, taken from the left side.
					for (int j= rd.leftStart(); j < rd.leftEnd(); j++) {
						String s= left.getLine(j);
						if (s.contains("<subtests>")) {
							// 10 is the length of "<subtests>". The legend naming both files is
							// inserted right after that tag.
							int index = s.indexOf("<subtests>");
							s = s.substring(0,index) 
							   + "<subtests><legende><file1>" 
							   + file1
							   + "</file1><file2>"
							   + file2 
							   + "</file2></legende>" 
							   + s.substring(index+10);
						}
						output.write(s.getBytes(outputEncoding));
						output.write(lineSeparator.getBytes(outputEncoding));
					}
				}

				if (rd.kind() == RangeDifference.CHANGE) {
					State state;
					if (rd.leftLength() > rd.rightLength())
						state= State.REMOVED;
					else
						if (rd.leftLength() < rd.rightLength())
							state= State.ADDED;
						else
							state= State.CHANGED;

						// Example: for i=2, every left segment gets id "diff2_", and the right
						// segments get "diff2_1", "diff2_2" and so on.
						String id = "diff" + i + "_" ;
						int z = 1;
						// There are to write left and right!
						if (state == State.REMOVED) {
							for (int j = rd.leftStart(); j < rd.leftEnd(); j++) {
								String s = left.getLine(j);
								s = getLeftModified(s, id);
								writeLine(output, outputEncoding, s);
							}
							for (int j = rd.rightStart(); j < rd.rightEnd(); j++) {
								String s = right.getLine(j);
								s = getRightModified(s, id + z);
								writeLine(output, outputEncoding, s);
								z++;
							}
						}
						if (state == State.ADDED) {
							for (int j = rd.leftStart(); j < rd.leftEnd(); j++) {
								String s = left.getLine(j);
								s = getLeftModified(s, id);
								writeLine(output, outputEncoding, s);
							}
							for (int j = rd.rightStart(); j < rd.rightEnd(); j++) {
								String s= right.getLine(j);
								s = getRightModified(s, id + z);
								writeLine(output, outputEncoding, s);
								z++;
							}
						}
						if (state == State.CHANGED) {
							// As the two segments are in the same order we write first left then right
							for (int j = rd.leftStart(); j < rd.leftEnd(); j++) {
								String s = left.getLine(j);
								s = getLeftModified(s, id);
								writeLine(output, outputEncoding, s);
							}
							for (int j = rd.rightStart(); j < rd.rightEnd(); j++) {
								String s = right.getLine(j);
								s = getRightModified(s, id + z);
								writeLine(output, outputEncoding, s);
								z++;
							}
						}
					}
				}
			// Restores the closing tag that TestComparator cuts off. It is written without a line
			// separator.
			output.write("</subtests>".getBytes());
		}
		catch (UnsupportedEncodingException e) {
			return new Status(IStatus.ERROR, "org.eclipse.compare", 1, "outputEncodingError", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (IOException e) {
			return new Status(IStatus.ERROR, "org.eclipse.compare", 1, "outputIOError", e); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return Status.OK_STATUS;
	}

	/**
	 * Inserts id and state attributes before the first '>'. Example: "<SimpleSubtest>x" with id
	 * "diff2_1" becomes "<SimpleSubtest id="diff2_1"  state="right" >x". Segments containing
	 * "Group>" pass unchanged, as does text between elements, which holds no '>'.
	 */
	private static String getRightModified(String s, String id) {
		if (!s.contains("Group>") && s.indexOf('>') >= 0) {
		   return s.substring(0,s.indexOf('>')) 
	            + " id=\"" + id + "\" " 
				+ " state=\"right\" " + s.substring(s.indexOf('>'));
		} else {
			return s;
		}
	}

	/**
	 * Same as getRightModified, but with state "left" and the id without a counter.
	 */
	private static String getLeftModified(String s, String id) {
		if (!s.contains("Group>") && s.indexOf('>') >= 0) {
		  return s.substring(0,s.indexOf('>')) 
		           + " id=\"" + id + "\" " 
		           + " state=\"left\" " + s.substring(s.indexOf('>'));
		} else {
			return s;
		}
	}

	private void writeLine(OutputStream output, String outputEncoding, String s) throws IOException {
		output.write(s.getBytes(outputEncoding));
		output.write(lineSeparator.getBytes(outputEncoding));			
	}

	/**
	 * Merger is capable of merging documents without common ancestor
	 */
	public boolean canMergeWithoutAncestor() {
		// The ancestor is never read, so merging without one is always possible.
		return true;
	}

	private String lineSeparator;
}

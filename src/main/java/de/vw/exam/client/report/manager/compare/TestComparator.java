/*
 * Splits a test report XML stream into segments for Eclipse's range differencer, so two reports
 * are compared segment by segment instead of line by line. The constructor joins every line except
 * StartTime lines and strips Group tags. It then cuts the text at each subtest element, Grouping
 * tag and closing group tag, and keeps the text in between as separate segments. rangesEqual
 * compares two segments while ignoring spaces.
 */
package de.vw.exam.client.report.manager.compare;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.compare.rangedifferencer.IRangeComparator;

class TestComparator implements IRangeComparator {

	private final String[] fLines;

	public TestComparator(InputStream is, String encoding) throws IOException {
		StringBuffer sb = new StringBuffer();
	    String line;
	    BufferedReader br = new BufferedReader(new InputStreamReader(is, encoding));
	    while ((line = br.readLine()) != null) {
	       // Dropping StartTime lines keeps timestamps out of the comparison; the kept lines are
	       // joined with no separator, so the text becomes one line.
	       if (!line.trim().startsWith("<StartTime>")) {
	    	    sb.append(line);
	       }
	    }
	    String s = sb.toString();
	    // removes the group tags, which are not relevant for the comparison
	    s = s.replaceAll("<Group.*?(>)","");
	    s = s.replaceAll("</Group>","");
	    // The greedy first alternative matches everything up to the last <subtests> tag, so that
	    // whole prefix becomes the first segment.
	    Pattern p = Pattern.compile(".*<subtests>|<Grouping.*?(>)|</Grouping>|</.*?(Group>)|<CommentSubtest>.*?(</CommentSubtest>)|<SimpleSubtest>.*?(</SimpleSubtest>)|<NewSubtest>.*?(</NewSubtest>)|<FreeSubtest>.*?(</FreeSubtest>)|<TableSubtest>.*?(</TableSubtest>)");
	    ArrayList<String> ar = new ArrayList<String>();
	    Matcher m = p.matcher(s);
	    int index = 0;
	    while ( m.find() ) { 
	    	// Text between two matches, such as a bare closing tag, becomes its own segment, while
	    	// adjacent matches add nothing between them.
	    	if (index < m.start() ) {
	    	   ar.add(s.substring(index, m.start()));
	    	}
	    	ar.add(m.group());
	    	index = m.end();
	    } 
	    // The text must contain </subtests> after the last match, or substring throws; the closing
	    // tag and anything after it are left out of the segments.
	    String end = s.substring(index, s.indexOf("</subtests>"));
	    ar.add(end);
		fLines = ar.toArray(new String[ar.size()]);
	}

	String getLine(int ix) {
		return fLines[ix];
	}

	public int getRangeCount() {
		return fLines.length;
	}

	public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {
		String s1 = fLines[thisIndex];
		String s2 = ((TestComparator) other).fLines[otherIndex];
		// Example: "<a x='1'>" and "<a  x='1' >" compare equal because every space is removed,
		// while tabs are kept.
		s1 = s1.replaceAll(" ", "");
		s2 = s2.replaceAll(" ", "");
		return s1.equals(s2);
	}

	public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
		// Returning false makes the differencer compare every range regardless of its size.
		return false;
	}
}

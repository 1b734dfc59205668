/*
 * Stores one filterable element as an ordered list of Segments plus a type code, either GROUP_TYPE
 * (0) or TESTCASE_TYPE (1). Two entries are equal only when they have the same type, the same
 * length and equal segments at every position. ReportView relies on this equality both to hide
 * elements and to avoid duplicate entries.
 */
package de.vw.exam.client.report.manager.filter.view;

import java.io.Serializable;
import java.util.List;

import org.eclipse.core.runtime.Assert;

/**
 * Class used to represent an element that is to
 * be displayed in a Report View.
 */
public class ReportViewEntryType implements Serializable {
	
	private static final long serialVersionUID = 2052887181378401705L;
	
	public static final int GROUP_TYPE = 0;
	public static final int TESTCASE_TYPE = 1;
	
	private List<Segment> segments;
	private int type;
	
	/**
	 * The no-argument constructor leaves segments null until setSegments is called.
	 */
	public ReportViewEntryType() {
		super();
	}
	
	public ReportViewEntryType(List<Segment> segments, int type) {
		super();
		this.segments = segments;
		this.type = type;
	}
	
	public List<Segment> getSegments() {
		return segments;
	}
	
	public void setSegments(List<Segment> value) {
		segments = value;
	}
	
	public Segment getFirstSegment() {
		// An empty segment list returns null, here and in getLastSegment.
		if (segments.size() > 0) {
			return segments.get(0);
		}
		return null;
	}
	
	public Segment getLastSegment() {
		if (segments.size() > 0) {
			return segments.get(segments.size() - 1);
		}
		return null;
	}
	
	public int getLength() {
		return segments.size();
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int value) {
		// Assert.isTrue rejects any value outside 0 to 1; the two-argument constructor stores its
		// type without this check.
		Assert.isTrue(value >= GROUP_TYPE && value <= TESTCASE_TYPE);
		this.type = value;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		
		if (obj instanceof ReportViewEntryType) {
			ReportViewEntryType other = (ReportViewEntryType) obj;
			if (other.getType() != this.getType()) {
				return false;
			}
			
			if (other.getLength() != this.getLength()) {
				return false;
			}
			
			for (int i = 0; i < this.getLength(); i++) {
				// Compares position by position, so the same segments in another order are not
				// equal.
				if (!segments.get(i).equals(other.getSegments().get(i))) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Combines the last segment's hash, the length and the type plus one; for example, a
		// last-segment hash of 7, three segments and TESTCASE_TYPE give 7 × 3 × 2 = 42. Equal
		// entries share all three factors, so their hashes match.
		int x = this.getLastSegment().hashCode();
		return x * this.getLength() * (this.getType() + 1);
	}
	
}

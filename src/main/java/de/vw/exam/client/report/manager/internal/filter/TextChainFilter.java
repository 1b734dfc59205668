/*
 * Combines several ITextFilter instances into one by passing each filter's output to the next, in
 * the order they were added; with no filters the input is returned as it came in.
 */
package de.vw.exam.client.report.manager.internal.filter;

import de.vw.exam.client.report.manager.api.filter.ITextFilter;

import java.util.ArrayList;
import java.util.List;

public class TextChainFilter implements ITextFilter {
	private List<ITextFilter> filters = new ArrayList<ITextFilter>();
	
	public void add(ITextFilter f) {
		filters.add(f);
	}
	
	@Override
	public String filter(String input) {
		String text = input;
		for (ITextFilter f : filters) {
			text = f.filter(text);
		}
		return text;
	}
}

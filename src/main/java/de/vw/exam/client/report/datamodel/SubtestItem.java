/*
 * Holds one immutable label/value pair and converts lists of them to and from the text stored in a
 * subtest. format escapes each field and joins entries as label-tab-value lines; parse splits that
 * text back, and unescape reverses escape for any value, null included.
 */
package de.vw.exam.client.report.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * One labelled value of a subtest. The items of a subtest are stored together as text: one line
 * per item, label and value separated by a tab; backslash, tab, CR and LF are escaped and null is
 * written as \N.
 */
public class SubtestItem {

    private final String key;
    private final String value;

    public SubtestItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * @return the label of the item
     */
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    static String format(List<SubtestItem> items) {
        // An empty or null list gives null rather than an empty string, and parse turns both back
        // into an empty list.
        if (items == null || items.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (SubtestItem item : items) {
            if (text.length() > 0) {
                text.append('\n');
            }
            escape(text, item.key).append('\t');
            escape(text, item.value);
        }
        return text.toString();
    }

    static List<SubtestItem> parse(String text) {
        List<SubtestItem> items = new ArrayList<SubtestItem>();
        if (text == null || text.isEmpty()) {
            return items;
        }
        // The limit -1 keeps empty trailing parts; every line format writes contains a tab, and
        // only the first tab splits, since tabs inside fields are escaped.
        for (String line : text.split("\n", -1)) {
            int tab = line.indexOf('\t');
            items.add(new SubtestItem(unescape(line.substring(0, tab)), unescape(line.substring(tab + 1))));
        }
        return items;
    }

    private static StringBuilder escape(StringBuilder text, String s) {
        if (s == null) {
            // Null becomes backslash-N; a real value of backslash-N is written with a doubled
            // backslash, so the two never collide.
            return text.append("\\N");
        }
        for (char c : s.toCharArray()) {
            switch (c) {
            case '\\': text.append("\\\\"); break;
            case '\t': text.append("\\t"); break;
            case '\n': text.append("\\n"); break;
            case '\r': text.append("\\r"); break;
            default: text.append(c);
            }
        }
        return text;
    }

    private static String unescape(String s) {
        if (s.equals("\\N")) {
            return null;
        }
        StringBuilder result = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash takes the next character: t, n and r map to control characters, and any
            // other character, such as a second backslash, stands for itself.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                result.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}

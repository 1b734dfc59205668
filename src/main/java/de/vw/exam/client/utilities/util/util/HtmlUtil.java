/*
 * Escapes text for HTML by walking its code points and replacing markup characters and every
 * non-ASCII character with named entities or numeric references.
 */
package de.vw.exam.client.utilities.util.util;

/**
 * HTML helpers.
 */
public final class HtmlUtil {

    private HtmlUtil() {
    }

    /**
     * Escapes a text for use in HTML content or attribute values: &amp;, &lt;, &gt;, &quot; and
     * &#39; become entities, and every character outside ASCII becomes a numeric character
     * reference, so the result is safe in any ASCII compatible charset. Line breaks are kept.
     * @param text the text, may be null
     * @return the escaped text; "" for null
     */
    public static String stringToHTMLString(final String text) {
        if (text == null) {
            return "";
        }
        // The extra 16 only sizes the first buffer; escaping may grow it.
        final StringBuilder b = new StringBuilder(text.length() + 16);
        // Iterating code points keeps a surrogate pair together, e.g. U+1F600 becomes "&#128512;"
        // instead of two references.
        text.codePoints().forEach(c -> {
            switch (c) {
                case '&':
                    b.append("&amp;");
                    break;
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                case '\'':
                    b.append("&#39;");
                    break;
                default:
                    // References are decimal, e.g. "ä" (228) becomes "&#228;"; ASCII control
                    // characters such as tabs and line breaks are copied as they are.
                    if (c > 127) {
                        b.append("&#").append(c).append(';');
                    } else {
                        b.appendCodePoint(c);
                    }
            }
        });
        return b.toString();
    }
}

package de.vw.exam.client.report.manager.filter;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;

/**
 * This class implements the functionality for filtering test cases.
 */
public class TestCaseFilter implements Serializable {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -4459757414960958424L;

    /**
     * The search string. MySQL-like wildcards '%' and '_' may be used.
     */
    private String searchString = "";

    /**
     * Determines if the search string should be found case sensitive.
     */
    private boolean caseSensitive;

    /**
     * The internal search pattern.
     */
    private Pattern searchPattern = null;

    /**
     * Determines if a search pattern has been generated.
     */
    private boolean patternGenerated;

    private static final String EMPTY_STRING = "";

    /**
     * Create a new instance of a this filter.
     */
    public TestCaseFilter() {
        this.caseSensitive = false;
        this.patternGenerated = false;
    }

    /**
     * Generate a regular expression pattern out of the search string.
     */
    private void generateSearchPattern() {
        // Runs of literal text are quoted, so regex characters such as '.' or '(' match
        // themselves. '%' becomes ".*" and '_' becomes ".". Example: "a.b%c_" gives
        // \Qa.b\E.*\Qc\E. as the pattern. A literal '%' or '_' cannot be searched for.
        StringBuffer result = new StringBuffer(this.searchString.length());
        StringBuffer part = new StringBuffer();

        for (int i = 0; i < this.searchString.length(); i++) {
            char c = this.searchString.charAt(i);
            if (c == '%') {
                if (part.length() > 0) {
                    result.append(Pattern.quote(part.toString()));
                    part = new StringBuffer();
                }
                // Without DOTALL, '.' does not match line terminators, so a wildcard never spans
                // lines of a multi-line comment.
                result.append(".*");
            } else if (c == '_') {
                if (part.length() > 0) {
                    result.append(Pattern.quote(part.toString()));
                    part = new StringBuffer();
                }
                result.append(".");
            } else {
                part.append(c);
            }
        }
        if (part.length() > 0) {
            result.append(Pattern.quote(part.toString()));
        }

        // The case flag is compiled into the pattern, which is why setCaseSensitive resets
        // patternGenerated.
        if (this.caseSensitive) {
            this.searchPattern = Pattern.compile(result.toString());
        } else {
            this.searchPattern = Pattern.compile(result.toString(), Pattern.CASE_INSENSITIVE);
        }

        this.patternGenerated = true;
    }

    /**
     * Get the search string.
     * 
     * @return The search string.
     */
    public String getSearchString() {
        return this.searchString;
    }

    /**
     * Set the search string.
     * 
     * @param searchString
     *            The search string.
     */
    public void setSearchString(String searchString) {
        Assert.isNotNull(searchString, "Search string must not be null!");
        this.searchString = searchString;
        // This invalidates the cached pattern. It is rebuilt lazily on the next find or
        // getSearchPattern call.
        this.patternGenerated = false;
    }

    /**
     * Check if this filter is using case sensitive search mode.
     * 
     * @return <code>true</code> if this filter is using case sensitive search
     *         mode; <code>false</code> otherwise.
     */
    public boolean isCaseSensitive() {
        return this.caseSensitive;
    }

    /**
     * Enable or disable case sensitive search mode.
     * 
     * @param caseSensitive
     *            <code>true</code> enables case sensitive search mode;
     *            <code>false</code> disables it.
     */
    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        this.patternGenerated = false;
    }

    /**
     * Apply this filter to a test case comment.
     * <p>
     * This method returns <code>true</code> if the test case comment contains
     * the search string. '%' matches any number of characters and '_' matches
     * a single character.
     * </p>
     * 
     * @param testCaseComment
     *            the test case comment to check.
     * @return <code>true</code> if the test case comment contains the search
     *         string; <code>false</code> otherwise.
     */
    public boolean find(String testCaseComment) {
        // If the search string is empty, return everything
        if (this.searchString.equals(TestCaseFilter.EMPTY_STRING)) {
            // An empty search string matches every comment, and returns before any pattern is
            // built or the comment is read.
            return true;
        }

        // Generate search pattern if necessary
        if (!this.patternGenerated) {
            generateSearchPattern();
        }

        // Search the TestCaseComment for our search string; a missing comment counts as empty
        Matcher m = this.searchPattern.matcher(testCaseComment == null ? EMPTY_STRING : testCaseComment);
        // find, not matches, so the pattern may occur anywhere and a leading or trailing '%'
        // changes nothing. Example: "ab" is found in "xaby".
        return m.find();
    }

    /**
     * Get a regular expression pattern that can be used to find matches of this
     * filter.
     * 
     * @return A regular expression pattern that can be used to find matches of
     *         this filter.
     */
    public String getSearchPattern() {
        // An empty search string yields the empty pattern, which matches at any position.
        if (!this.patternGenerated) {
            generateSearchPattern();
        }
        return this.searchPattern.pattern();
    }

}

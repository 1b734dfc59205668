/*
 * Checks the comment pattern of a test-case filter: "%" spans any run of characters and case is
 * ignored, while a test without a comment is matched as an empty comment, so only a pattern that
 * matches empty text accepts it.
 */
package de.vw.exam.client.report.manager.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The comment search text of a Report Explorer filter. */
class TestCaseFilterTest {

    @Test
    void testWithoutCommentIsAnEmptyComment() {
        TestCaseFilter filter = new TestCaseFilter();
        filter.setSearchString("heat%slow");
        assertTrue(filter.find("Heat-up too slow"));
        assertFalse(filter.find(null), "a test without a comment does not match");
        filter.setSearchString("%");
        assertTrue(filter.find(null), "but passes a filter that matches the empty comment");
    }
}

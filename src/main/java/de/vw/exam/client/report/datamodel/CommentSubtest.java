/*
 * Typed access to one item of the subtest: get and set both go through the item key "comment:",
 * which must match exactly.
 */
package de.vw.exam.client.report.datamodel;

/**
 * A subtest holding a comment (item "comment:").
 */
public class CommentSubtest extends Subtest {

    public String getComment() {
        return getItemValue("comment:");
    }

    public void setComment(String value) {
        setItemValue("comment:", value);
    }
}

/*
 * Makes setSubTestItems public so callers can replace the whole row of labelled items at once.
 */
package de.vw.exam.client.report.datamodel;

import java.util.List;

/**
 * A subtest whose labelled items form one table row (labels are the column keys).
 */
public class TableSubtest extends Subtest {

    @Override
    public void setSubTestItems(List<SubtestItem> items) {
        super.setSubTestItems(items);
    }
}

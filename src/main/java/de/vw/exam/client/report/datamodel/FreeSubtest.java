/*
 * setSubTestItems is overridden as public and forwards unchanged to Subtest.
 */
package de.vw.exam.client.report.datamodel;

import java.util.List;

/**
 * A subtest with any number of labelled items.
 */
public class FreeSubtest extends Subtest {

    @Override
    public void setSubTestItems(List<SubtestItem> items) {
        super.setSubTestItems(items);
    }
}

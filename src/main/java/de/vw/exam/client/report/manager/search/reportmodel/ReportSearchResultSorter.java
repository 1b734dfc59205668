/*
 * Orders search results by entity type alone, using a fixed rank per class. Reports come first,
 * then groups, tests, measure data and views, the subtest kinds, model messages, errors, test run
 * items, metadata items and statistic data items. The sorter ranks each element through category,
 * and compare subtracts the two ranks.
 */
package de.vw.exam.client.report.manager.search.reportmodel;

import de.vw.exam.client.report.datamodel.CommentSubtest;
import de.vw.exam.client.report.datamodel.FreeSubtest;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.NewSubtest;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.SimpleSubtest;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts {@link ReportSearchResult} by {@link ReportModelEntity} type.
 *
 */
public class ReportSearchResultSorter extends ViewerSorter {

    /**
     * Lookups use the exact runtime class, so subclasses of these types get no rank of their own.
     */
    private static Map<Class<? extends ReportModelEntity>, Integer> map = new HashMap<Class<? extends ReportModelEntity>, Integer>();

    static {
        map.put(Report.class, 0);
        map.put(Grp.class, 1);
        map.put(Test.class, 2);
        map.put(Measuredata.class, 3);
        map.put(Measureview.class, 4);
        map.put(CommentSubtest.class, 5);
        map.put(FreeSubtest.class, 6);
        map.put(SimpleSubtest.class, 7);
        map.put(NewSubtest.class, 8);
        map.put(Modelmessage.class, 9);
        map.put(de.vw.exam.client.report.datamodel.Error.class, 10);
        map.put(Testrunitem.class, 11);
        map.put(Metadataitem.class, 12);
        map.put(Statisticdataitem.class, 13);
    }

    @Override
    public int category(final Object element) {
        final Integer i = map.get(element.getClass());
        if (i != null) {
            return i.intValue();
        }
        // Classes not in the map share rank 0 with Report.
        return 0;
    }

    @Override
    public int compare(final Viewer viewer, final Object e1, final Object e2) {
        final int cat1 = category(e1);
        final int cat2 = category(e2);

        // Ranks run from 0 to 13, so the subtraction cannot overflow. For example, a Test (2)
        // against a Report (0) gives 2, and the Report sorts first. Equal ranks return 0, leaving
        // same-type elements unordered by name.
        if (cat1 != cat2) {
            return cat1 - cat2;
        }
        return 0;
    }
}

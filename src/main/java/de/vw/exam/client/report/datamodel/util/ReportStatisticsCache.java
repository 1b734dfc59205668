/*
 * Single application-wide cache in front of StatisticsUtil.getValuationCounts. Results are stored
 * per connection, report id and admin-case flag in a concurrent map and handed out as copies.
 * Nothing expires on its own; only dropStatisticsCache empties the map.
 */
package de.vw.exam.client.report.datamodel.util;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.utilities.hibernate.DbConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the valuation counts of reports once calculated, until the cache is dropped (e.g. after
 * valuations were changed).
 */
public final class ReportStatisticsCache {

    private static final ReportStatisticsCache INSTANCE = new ReportStatisticsCache();

    private final Map<String, int[]> valuationCounts = new ConcurrentHashMap<String, int[]>();

    private ReportStatisticsCache() {
    }

    /**
     * @return the cache of this application
     */
    public static ReportStatisticsCache getInstance() {
        return INSTANCE;
    }

    /**
     * The valuation counts of the report as {@link StatisticsUtil#getValuationCounts} gives them.
     *
     * @param recalculate true to count again (and cache the result) even if counts are cached
     * @param includeAdminCases whether administrative test cases count
     * @return a copy of the counts, indexed by valuation ordinal
     */
    public int[] getValuationCounts(Report report, boolean recalculate, boolean includeAdminCases) {
        DbConnection connection = report.getDbConnection();
        // The key joins the connection's unique key, the report id and the flag, for example the
        // connection key followed by "#42#true". Reports with the same id in two databases, and
        // the two flag values, are cached apart.
        String key = (connection == null ? "" : connection.getUniqueKey()) + '#' + report.getId() + '#'
                + includeAdminCases;
        // With recalculate set, the lookup is skipped and the fresh result replaces the cached
        // entry.
        int[] counts = recalculate ? null : valuationCounts.get(key);
        if (counts == null) {
            counts = StatisticsUtil.getValuationCounts(report, includeAdminCases);
            valuationCounts.put(key, counts);
        }
        // Callers get a clone, so changing the returned array never alters the cached counts.
        return counts.clone();
    }

    /**
     * Forgets all cached figures; they are calculated again when next asked for.
     */
    public void dropStatisticsCache() {
        valuationCounts.clear();
    }
}

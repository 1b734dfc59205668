/*
 * Finds model configuration names in metadata trees. isModelConfigCategory walks a category's
 * parent chain. getConfig and getConfigs both feed the recursive collect into an insertion-ordered
 * set and differ only in whether nested categories are searched. Category names and labels are
 * matched ignoring case.
 */
package de.vw.exam.client.report.datamodel.util;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the model configuration of reports and tests. A run records it as metadata category
 * "ModelConfiguration" whose item "ModelConfiguration Name" holds the configuration name; these
 * categories are written by the run and are not to be edited by hand.
 */
public final class ModelConfigUtil {

    /** Category name of model configuration metadata. */
    private static final String CATEGORY = "ModelConfiguration";

    /** Label of the item holding the configuration name. */
    private static final String NAME_LABEL = "ModelConfiguration Name";

    private ModelConfigUtil() {
    }

    /**
     * @return true if the category, or a category it is nested in, is a model configuration
     *         category
     */
    public static boolean isModelConfigCategory(Metadata metadata) {
        // Checks the category itself first, then each parent until one is null, so a sub-category
        // of a configuration category also counts.
        for (Metadata m = metadata; m != null; m = m.getParent()) {
            if (CATEGORY.equalsIgnoreCase(m.getCategory())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the configuration the test was run with, null if its metadata names none
     */
    public static ModelConfig getConfig(Test test) {
        Set<ModelConfig> configs = new LinkedHashSet<ModelConfig>();
        // Only the test's top-level categories are searched. If several name a configuration, the
        // first in collection order wins.
        collect(test.getMetadatas(), configs, false);
        return configs.isEmpty() ? null : configs.iterator().next();
    }

    /**
     * All configurations recorded in the report's metadata, at any depth (a report collection
     * keeps those of its source reports in nested categories), each name once, in tree order.
     */
    public static Collection<ModelConfig> getConfigs(Report report) {
        Set<ModelConfig> configs = new LinkedHashSet<ModelConfig>();
        collect(report.getMetadatas(), configs, true);
        return configs;
    }

    /**
     * A matching category adds its name items, but its own sub-categories are not searched. Other
     * categories are descended into only when deep is set. For example, two source-report
     * categories that each hold configuration "A" add "A" once.
     */
    private static void collect(Collection<Metadata> categories, Set<ModelConfig> configs, boolean deep) {
        for (Metadata category : categories) {
            if (CATEGORY.equalsIgnoreCase(category.getCategory())) {
                for (Metadataitem item : category.getMetadataitems()) {
                    // Items with null values are skipped, so no ModelConfig with a null name is
                    // created.
                    if (NAME_LABEL.equalsIgnoreCase(item.getLabel()) && item.getValue() != null) {
                        configs.add(new ModelConfig(item.getValue()));
                    }
                }
            } else if (deep) {
                collect(category.getMetadatas(), configs, true);
            }
        }
    }
}

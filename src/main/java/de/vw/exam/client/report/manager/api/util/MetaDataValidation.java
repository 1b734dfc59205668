package de.vw.exam.client.report.manager.api.util;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.MetadataConfiguration;
import de.vw.exam.client.report.datamodel.MetadataConfigurationAssignment;
import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.shared.common.constants.Empty;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates a validation model for metadata editors. It allows asking for metadata item keys and their allowed values.
 * Using these, user input can be checked for validity in terms of metadata structure. This class is read only and not
 * in sync with the underlying database.
 * 
 */
@SuppressWarnings("javadoc")
public class MetaDataValidation
{
    /**
     * Maps each configuration name to its allowed literals. A later assignment with the same name
     * overwrites an earlier one.
     */
    private final Map<String, List<String>> metadataItemMap;

    private final Set<String> mandatoryMetadataItems;

    /**
     * Filled on the first getNames call and reused afterwards. This holds because both maps are
     * filled only before the factory returns the instance.
     */
    private String[] sortedMetadataItemNames = null;

    /**
     * Private constructor, instances are created by getMetaDataValidation()
     */
    private MetaDataValidation()
    {
        this.metadataItemMap = new HashMap<String, List<String>>();
        this.mandatoryMetadataItems = new HashSet<String>();
    }

    /**
     * Generates a new metadata model for the given report containing metadata configuration data
     * 
     * @param report
     * @return new metadata model
     */
    public static MetaDataValidation getMetaDataValidation(Report report)
    {
        return internalGetMetaDataValidation(report);
    }


    /**
     * Generates a new metadata model for the given Test containing metadata configuration data
     * 
     * @param test
     * @return new metadata model
     */
    public static MetaDataValidation getMetaDataValidation(Test test)
    {
        return internalGetMetaDataValidation(test);
    }

    // the underlying implementation
    private static MetaDataValidation internalGetMetaDataValidation(ReportModelEntity entity)
    {
        // A null entity yields an empty model: isEmpty is true, no label is mandatory, and
        // isValueValid accepts everything.
        MetaDataValidation validation = new MetaDataValidation();
        if (entity != null)
        {
            DbSession dbSession = null;
            try
            {
                // The entity is reloaded in a read-only transaction of its own, so the project
                // chain is read through this session.
                dbSession = entity.getDbConnection().createSession();
                dbSession.beginTransaction();
                dbSession.setReadOnly();
                ReportModelEntity reloaded = entity.reload(dbSession);
                if (entity instanceof Report)
                {
                    validation.initMetadataValidationModel(((Report) reloaded).getProject());
                }
                else if (entity instanceof Test)
                {
                    validation.initMetadataValidationModel(((Test) reloaded).getGrp().getReport().getProject());
                }
                else if (entity instanceof Measurement)
                {
                    Measurement mm = (Measurement) entity;
                    if (mm.getReport() != null)
                    {
                        validation.initMetadataValidationModel(mm.getReport().getProject());
                    }
                    else
                    {
                        validation.initMetadataValidationModel(mm.getTest().getGrp().getReport().getProject());
                    }
                }
            }
            finally
            {
                // The transaction is committed and the session closed in every case, including
                // when initialisation throws.
                if (dbSession != null)
                {
                    dbSession.commitTransaction();
                    dbSession.close();
                }
            }
        }

        return validation;
    }

    private void initMetadataValidationModel(Project project)
    {
        Collection<MetadataNamespace> mns = findMetadataNamespace(project);

        for (MetadataNamespace mn : mns)
        {
            for (MetadataConfigurationAssignment mca : mn.getMetadataConfigAssignments())
            {
                // A null mandatory flag counts as not mandatory.
                Boolean isMandatory = mca.getMandatory();

                MetadataConfiguration mc = mca.getMetadataConfig();
                // Assignments without a configuration contribute neither a key nor a mandatory
                // mark.
                if (mc == null)
                {
                    continue;
                }

                String name = mc.getName();

                // add metadata entry
                this.metadataItemMap.put(name, mc.getLiterals());

                // check and store mandatory tag
                if (Boolean.TRUE == isMandatory)
                {
                    this.mandatoryMetadataItems.add(name);
                }
            }
        }
    }

    /**
     * tries to find meatadataconfigurations from the given project and its parent projects.
     * 
     * @param temp
     * @return
     */
    private Set<MetadataNamespace> findMetadataNamespace(Project temp)
    {

        // Only the nearest project that has namespaces is used; levels are not merged. For
        // example, if the child has none and the parent has two, the parent's two are used and the
        // grandparent is ignored. If the root has none, the result is empty.
        if (temp.getMetadataNamespaces().isEmpty() && temp.getParent() != null)
        {
            return findMetadataNamespace(temp.getParent());
        }
        else
        {
            return temp.getMetadataNamespaces();
        }
    }

    /**
     * @return true, if there are no metadata items defined
     */
    public boolean isEmpty()
    {
        return this.metadataItemMap.isEmpty();
    }

    public boolean isMandatory(String label)
    {
        return this.mandatoryMetadataItems.contains(label);
    }

    /**
     * @param label
     *            the metadata key
     * @param value
     *            the value
     * @return true, if key is not mandatory or if value is contained in the allowed values list for key
     */
    public boolean isValueValid(String label, String value)
    {
        // Non-mandatory labels, including labels unknown to the model, accept any value.
        if (isMandatory(label) == false)
        {
            return true;
        }

        return hasValue(label, value);
    }

    /**
     * @param label
     * @param value
     * @return true, if the metadata item has the given (valid) value
     */
    public boolean hasValue(String label, String value)
    {
        List<String> allowedValues = getValues(label);
        for (String allowedValue : allowedValues)
        {
            // The comparison is exact and case-sensitive. A null value never matches.
            if (allowedValue.equals(value))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * @param label
     *            the metadata key
     * @return a list containing all allowed values available for label
     */
    public List<String> getValues(String label)
    {
        if (this.metadataItemMap.containsKey(label))
        {
            return this.metadataItemMap.get(label);
        }
        // An unknown label yields an empty, immutable list, so hasValue returns false.
        return Collections.emptyList();
    }

    /**
     * @return all metadata keys defined for report, sorted.
     */
    public String[] getNames()
    {
        if (this.sortedMetadataItemNames == null)
        {
            this.sortedMetadataItemNames = this.metadataItemMap.keySet().toArray(Empty.NO_STRING);
            // Natural String order, which is case-sensitive, so "Zeta" sorts before "alpha".
            // Callers get the cached array itself.
            Arrays.sort(this.sortedMetadataItemNames);
        }
        return this.sortedMetadataItemNames;
    }
}

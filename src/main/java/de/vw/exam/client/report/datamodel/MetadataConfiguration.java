/*
 * Holds one metadata item definition as a plain bean: a name and a list of literal strings.
 * MetadataConfigurationAssignment entries refer to it, and ProjectHome reads it with its literals
 * already loaded.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A metadata item definition: its name (the item label) and the allowed values (literals).
 */
public class MetadataConfiguration extends ReportModelEntity {

    private String name;
    /**
     * Starts as an empty ArrayList, so getLiterals returns null only after setLiterals(null).
     * setLiterals keeps the given list object itself, so later changes to that list show up here.
     */
    private List<String> literals = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getLiterals() {
        return literals;
    }

    public void setLiterals(List<String> literals) {
        this.literals = literals;
    }
}

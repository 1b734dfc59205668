/*
 * Names a single database user or a role that rights are granted to, with a flag telling which.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

/**
 * A database user or a role (e.g. "everyone") that access rights are granted to. Names are kept
 * in lower case.
 */
public class Userrole extends ReportModelEntity {

    private String name;
    private String description;
    private Boolean role;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRole(Boolean role) {
        this.role = role;
    }

    /**
     * @return true for a role, false for a single user
     */
    public boolean isRole() {
        // The stored flag is boxed; null, like false, reads as a single user.
        return Boolean.TRUE.equals(role);
    }
}

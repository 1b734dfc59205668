package de.vw.exam.client.utilities.hibernate.project;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

import de.vw.exam.client.utilities.hibernate.DbKind;

/**
 * A project that exists only in memory and carries the database properties of a report project
 * (for a connection test or an export without the workspace project). Its persistent properties
 * are these values and are read only; two stubs with the same values are equal.
 */
public class ProjectStub extends Project {

    private final Map<String, String> properties = new HashMap<>();

    /**
     * @param port
     *            the port, below 1 for none
     * @param encryptedPwd
     *            the password as stored in a project (encrypted)
     */
    public ProjectStub(DbKind kind, String dbPluginBundleName, String host, int port, String serviceOrSid,
            String schema, String user, String encryptedPwd) {
        super(Path.ROOT.append(("stub_" + user + "@" + host + "_" + port + "_" + serviceOrSid + "_" + schema)
                .replaceAll("[/\\\\:]", "_")), null);
        properties.put("DBKIND", kind.name());
        properties.put("DBPLUGINBUNDLENAME", dbPluginBundleName);
        properties.put("HOST", host);
        properties.put("PORT", port > 0 ? String.valueOf(port) : "");
        properties.put("SERVICE_OR_SID", serviceOrSid);
        properties.put("SCHEMA", schema);
        properties.put("USER", user);
        properties.put("PWD", encryptedPwd);
    }

    @Override
    public String getPersistentProperty(QualifiedName key) {
        return properties.get(key.getLocalName());
    }

    @Override
    public void setPersistentProperty(QualifiedName key, String value) {
        throw new UnsupportedOperationException("The properties of a project stub are fixed.");
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public boolean isAccessible() {
        return true;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public IPath getLocation() {
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProjectStub && properties.equals(((ProjectStub) other).properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }
}

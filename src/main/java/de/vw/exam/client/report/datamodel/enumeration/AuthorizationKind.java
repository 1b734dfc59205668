/*
 * Orders access rights by declaration, so one comparison tells whether a right covers a request.
 */
package de.vw.exam.client.report.datamodel.enumeration;

/**
 * Access right of a user or role on a project. DENY, READ, READ_WRITE and ADMIN grant
 * increasingly; each includes the ones before it. KEEP grants nothing of its own: an entry marked
 * KEEP is ignored and the right is taken from the parent project.
 */
public enum AuthorizationKind {
    KEEP("Keep"), DENY("Deny"), READ("Read"), READ_WRITE("Read/Write"), ADMIN("Admin");

    private final String name;

    AuthorizationKind(String name) {
        this.name = name;
    }

    /**
     * @return the display name
     */
    public String getName() {
        return name;
    }

    /**
     * @return true if this right includes the requested one (KEEP includes nothing)
     */
    public boolean includes(AuthorizationKind requested) {
        // Uses declaration order: READ_WRITE.includes(READ) compares ordinal 3 to 2 and gives
        // true, DENY.includes(READ) gives false, and KEEP gives false even for KEEP.
        return this != KEEP && compareTo(requested) >= 0;
    }
}

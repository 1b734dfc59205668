/*
 * Holds name, position and type as plain mutable bean properties and compares segments by value.
 */
package de.vw.exam.client.report.manager.filter.view;

import java.io.Serializable;
import java.util.Objects;

/**
 * One step of a report view entry path: the name of a group or test, its 1-based position among
 * the siblings of the same kind and name, and its type (0 group, 1 test). A bean, so that it can
 * be written with both Java and XML serialization.
 */
public class Segment implements Serializable {

    /**
     * Kept fixed so that Java-serialized segments still read back after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    private String name;

    private int position;

    private int type;

    /**
     * Bean constructor, used by the XML decoder.
     */
    public Segment() {
    }

    /**
     * @param name name of the group or test
     * @param position 1-based position among the same-named siblings of the same type
     * @param type 0 for a group, 1 for a test
     */
    public Segment(final String name, final int position, final int type) {
        this.name = name;
        this.position = position;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    /**
     * Segments are equal when name, position and type are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Segment)) {
            return false;
        }
        final Segment other = (Segment) obj;
        // Objects.equals makes two segments with null names equal, and hashCode hashes the same
        // three fields, so equal segments hash alike. A segment changed through its setters while
        // it sits in a hash set or serves as a map key can no longer be found there.
        return position == other.position && type == other.type && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, position, type);
    }
}

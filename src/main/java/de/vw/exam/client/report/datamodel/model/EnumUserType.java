/*
 * Maps an enum-valued property to a single VARCHAR column for Hibernate. Hibernate first calls
 * setParameterValues with the mapping's parameters to resolve the enum class. After that,
 * nullSafeSet writes a constant's name and nullSafeGet turns the column text back into the
 * constant. Because enum constants are immutable singletons, the copy, cache and merge hooks hand
 * back the same instance.
 */
package de.vw.exam.client.report.datamodel.model;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type that stores an enum constant by its name in a VARCHAR column (Hibernate 3.3 core
 * has no enum type). The mapping names the enum in the parameter "enumClass".
 */
public class EnumUserType implements UserType, ParameterizedType, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Resolved in setParameterValues and null until then, so returnedClass and nullSafeGet rely on
     * that call having run first.
     */
    private Class<? extends Enum> enumClass;

    @Override
    @SuppressWarnings("unchecked")
    public void setParameterValues(Properties parameters) {
        String name = parameters.getProperty("enumClass");
        try {
            // The second argument true initializes the class, using this type's own class loader;
            // a name that can't be found is rethrown as a HibernateException with the lookup
            // failure as cause.
            enumClass = (Class<? extends Enum>) Class.forName(name, true, EnumUserType.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new HibernateException("Enum class not found: " + name, e);
        }
    }

    @Override
    public int[] sqlTypes() {
        return new int[] { Types.VARCHAR };
    }

    @Override
    public Class<?> returnedClass() {
        return enumClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        String name = rs.getString(names[0]);
        // Trimming lets a value padded with blanks in the column still match a constant; text
        // naming no constant makes Enum.valueOf throw IllegalArgumentException.
        return (rs.wasNull() || name == null) ? null : Enum.valueOf(enumClass, name.trim());
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            // name() rather than toString() is written, so Enum.valueOf on read returns the same
            // constant.
            st.setString(index, ((Enum<?>) value).name());
        }
    }

    @Override
    public boolean equals(Object x, Object y) {
        // Identity comparison is enough because each enum constant exists only once for its class.
        return x == y;
    }

    @Override
    public int hashCode(Object x) {
        return x == null ? 0 : x.hashCode();
    }

    @Override
    public Object deepCopy(Object value) {
        // No copy is needed for immutable constants; disassemble, assemble and replace below pass
        // the value through for the same reason.
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) {
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}

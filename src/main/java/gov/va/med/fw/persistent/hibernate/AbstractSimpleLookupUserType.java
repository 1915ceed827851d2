/*
 * Maps a Lookup-valued property to one string column that holds its code. Reads fetch the code
 * through Hibernate's StringType and resolve it with SimpleLookupUtils.getByCode for the
 * subclass's returnedClass. Writes store either a Lookup's code or a raw String. Values are
 * treated as immutable, so the copy, cache and merge hooks hand back the same instance.
 */
package gov.va.med.fw.persistent.hibernate;

import gov.va.med.fw.model.lookup.Lookup;
import gov.va.med.fw.model.lookup.SimpleLookupUtils;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.StringType;
import org.hibernate.usertype.UserType;

/**
 * Lookup user type for a specific concrete Lookup type, stored by its code.
 * Non-abstract subclasses must implement returnedClass()
 * and define which Lookup type is supported.
 *
 */
public abstract class AbstractSimpleLookupUserType implements UserType {

    private final StringType stringType = new StringType();

    public final Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    public final Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    public final Serializable disassemble(Object value) throws HibernateException {
        // A value that is not Serializable fails here with ClassCastException.
        return (Serializable) value;
    }

    public final boolean equals(Object x, Object y) throws HibernateException {
        // Two identical references, including two nulls, are equal; otherwise the first value's
        // own equals decides.
        return x == y || (x != null && x.equals(y));
    }

    public final int hashCode(Object x) throws HibernateException {
        return x != null ? x.hashCode() : 0;
    }

    public final boolean isMutable() {
        return false;
    }

    public final Object nullSafeGet(ResultSet rs, String[] names,
            SessionImplementor session, Object owner)
    throws HibernateException, SQLException
    {
        // Only the first column name is used, and a SQL NULL yields a null code.
        String code = (String) this.stringType.nullSafeGet(rs, names[0], session);
        Object lookup = null;
        try
        {
            lookup = SimpleLookupUtils.getByCode(returnedClass(), code);
        }
        catch (final ClassNotFoundException e)
        {
            // ClassNotFoundException is checked and not declared by this method, so it is rethrown
            // as HibernateException.
            throw new HibernateException(e);
        }
        return lookup;
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index,
            SessionImplementor session)
    throws HibernateException, SQLException
    {
        String string = null;
        // Any other value, including null, leaves string null and is written as SQL NULL.
        if (value instanceof Lookup)
        {
            string = ((Lookup) value ).getCode();
        }
        else if (value instanceof String)
        {
            string = (String) value;
        }
        this.stringType.nullSafeSet(st, string, index, session);
    }

    public final Object replace(Object original, Object target, Object owner)
    throws HibernateException {
        return original;
    }


    /**
     * Each implementor of this abstract instance type must specify what
     * concrete value class it supports.
     *
     * @return Class The concrete type of Lookup supported by this user type.
     */
    public abstract Class returnedClass();


    public final int[] sqlTypes() {
       // A single column whose SQL type is whatever StringType reports.
       return new int[] {this.stringType.sqlType()};
    }


}

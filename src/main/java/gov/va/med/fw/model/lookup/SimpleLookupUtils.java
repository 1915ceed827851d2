package gov.va.med.fw.model.lookup;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Finds the lookup constants a lookup class declares: its public static fields of its own type,
 * enum constants included.
 */
public class SimpleLookupUtils
{
    /**
     * Returns the lookup constant of the class whose code matches.
     *
     * @param lookupClass the lookup class
     * @param code the code, may be null
     * @return the constant with that code, or null for a null code
     * @throws ClassNotFoundException when the class is not a Lookup class
     * @throws IllegalArgumentException when no constant of the class has that code
     */
    public static Lookup getByCode(Class lookupClass, String code) throws ClassNotFoundException
    {
        if (!Lookup.class.isAssignableFrom(lookupClass))
        {
            throw new ClassNotFoundException(lookupClass.getName() + " is not a Lookup class");
        }
        if (code == null)
        {
            return null;
        }
        Field[] fields = lookupClass.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            if (Modifier.isStatic(fields[i].getModifiers())
                    && lookupClass.isAssignableFrom(fields[i].getType()))
            {
                Lookup lookup;
                try
                {
                    lookup = (Lookup) fields[i].get(null);
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e.getMessage());
                }
                if (lookup != null && code.equals(lookup.getCode()))
                {
                    return lookup;
                }
            }
        }
        throw new IllegalArgumentException("No " + lookupClass.getName() + " has the code " + code);
    }
}

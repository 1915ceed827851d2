package gov.va.med.fw.model.lookup;

import java.io.Serializable;

/**
 * A lookup value, stored by its code.
 */
public interface Lookup extends Serializable
{
    /**
     * @return the code of the lookup
     */
    public String getCode();
}

package gov.va.med.fw.persistent;

/**
 * Marker interface of the data access objects.
 */
public interface DAO
{
}

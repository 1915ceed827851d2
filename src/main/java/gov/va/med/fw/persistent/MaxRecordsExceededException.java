package gov.va.med.fw.persistent;

import gov.va.med.fw.service.ServiceException;

/**
 * Thrown when a search matches more records than allowed.
 */
public class MaxRecordsExceededException extends ServiceException
{
    private static final long serialVersionUID = -2470148231575183526L;

    /**
     * @param totalRecords the number of records that match
     * @param maxAllowedRecords the maximum number of records allowed
     * @param message the detail message, which names both numbers
     */
    public MaxRecordsExceededException(int totalRecords, int maxAllowedRecords, String message)
    {
        super(message);
    }
}

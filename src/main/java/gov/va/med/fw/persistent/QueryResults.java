/*
 * Holds one batch of scrolled rows and the running row count in two plain fields, which the
 * scrolling code sets and the ScrollableCallback reads; nothing is checked.
 */
package gov.va.med.fw.persistent;

import java.util.List;

/**
 * The default QueryIncrementTracker.
 */
public class QueryResults implements QueryIncrementTracker
{
    /**
     * The list is kept by reference, so later changes to it by the caller show through the getter;
     * null until set.
     */
    private List incrementalData;

    private int currentRecord;

    /**
     * @see gov.va.med.fw.persistent.QueryIncrementTracker#getIncrementalData()
     */
    public List getIncrementalData()
    {
        return incrementalData;
    }

    /**
     * @see gov.va.med.fw.persistent.QueryIncrementTracker#setIncrementalData(java.util.List)
     */
    public void setIncrementalData(List incrementalData)
    {
        this.incrementalData = incrementalData;
    }

    /**
     * @see gov.va.med.fw.persistent.QueryIncrementTracker#getCurrentRecord()
     */
    public int getCurrentRecord()
    {
        return currentRecord;
    }

    /**
     * @see gov.va.med.fw.persistent.QueryIncrementTracker#setCurrentRecord(int)
     */
    public void setCurrentRecord(int currentRecord)
    {
        this.currentRecord = currentRecord;
    }
}

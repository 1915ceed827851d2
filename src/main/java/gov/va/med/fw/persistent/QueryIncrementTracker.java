package gov.va.med.fw.persistent;

import java.util.List;

/**
 * Carries each batch of scrolled rows to a ScrollableCallback.
 */
public interface QueryIncrementTracker
{
    /**
     * @return the rows of the current batch
     */
    public List getIncrementalData();

    /**
     * @param data the rows of the current batch
     */
    public void setIncrementalData(List data);

    /**
     * @return the number of rows read so far, this batch included
     */
    public int getCurrentRecord();

    /**
     * @param currentRecord the number of rows read so far, this batch included
     */
    public void setCurrentRecord(int currentRecord);
}

package gov.va.med.fw.persistent;

/**
 * Receives the rows of a scrolled query batch by batch.
 */
public interface ScrollableCallback
{
    /**
     * Asked before each full batch is handed over.
     *
     * @param tracker the tracker of the scroll
     * @return false to stop scrolling
     */
    public boolean continueScrolling(QueryIncrementTracker tracker);

    /**
     * Handles one batch of rows.
     *
     * @param tracker holds the rows of the batch and the number of rows read so far
     */
    public void handleScrolledData(QueryIncrementTracker tracker);
}

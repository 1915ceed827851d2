package gov.va.med.fw.report.data;

import gov.va.med.fw.persistent.QueryIncrementTracker;
import gov.va.med.fw.persistent.QueryInfo;
import gov.va.med.fw.persistent.ScrollableCallback;
import gov.va.med.fw.report.ReportConfiguration;

import java.util.List;

/**
 * Data access of reports.
 */
public interface ReportDataDAO {

	/**
	 * Retrieves a page of report records.
	 *
	 * @param config the report configuration with the query criteria
	 * @param firstRecord the index of the first record
	 * @param maxRecord the maximum number of records
	 * @return the records
	 * @throws ReportDataException if the records cannot be retrieved
	 */
	public List getRecords(ReportConfiguration config, int firstRecord, int maxRecord) throws ReportDataException;

	/**
	 * Called before the report data is retrieved.
	 *
	 * @param config the report configuration
	 * @throws ReportDataException if the preparation fails
	 */
	public void preDataRetrieval(ReportConfiguration config) throws ReportDataException;

	/**
	 * Post processes retrieved records.
	 *
	 * @param results the records
	 * @param config the report configuration
	 * @return the processed records
	 * @throws ReportDataException if the processing fails
	 */
	public List postDataRetrieval(List results, ReportConfiguration config) throws ReportDataException;

	/**
	 * Scrolls through the results of a query, handing them to a callback in batches.
	 *
	 * @param callback receives the batches
	 * @param query the query
	 * @param tracker tracks the scrolling
	 * @return the number of rows read
	 */
	public Integer scroll(ScrollableCallback callback, QueryInfo query, QueryIncrementTracker tracker);
}

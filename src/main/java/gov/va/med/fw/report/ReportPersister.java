package gov.va.med.fw.report;

import java.io.ByteArrayOutputStream;

/**
 * Stores a generated report.
 */
public interface ReportPersister {

	/**
	 * Stores the bytes of a generated report.
	 *
	 * @param config the configuration of the report
	 * @param stream the report bytes
	 * @throws ReportException if the report cannot be stored
	 */
	public void persist(ReportConfiguration config, ByteArrayOutputStream stream) throws ReportException;
}

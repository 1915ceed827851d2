package gov.va.med.fw.report;

import gov.va.med.fw.report.data.ReportData;
import gov.va.med.fw.service.AbstractComponent;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang.Validate;

/**
 * Base class of report exporters: fills a template with data, exports the filled report and
 * stores the result through the configured report persister.
 */
public abstract class AbstractReportExporter extends AbstractComponent {

	private static final long serialVersionUID = -3317286154307743527L;

	private ReportPersister reportPersister = null;

	protected AbstractReportExporter() {
	}

	/**
	 * Checks that a report persister is set.
	 *
	 * @see gov.va.med.fw.service.AbstractComponent#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		Validate.notNull(reportPersister, "A report persister is missing");
	}

	/**
	 * @param reportPersister the persister that stores the exported reports
	 */
	public void setReportPersister(ReportPersister reportPersister) {
		this.reportPersister = reportPersister;
	}

	/**
	 * Fills the template with the data, exports the report and persists it.
	 *
	 * @param config the report configuration
	 * @param data the report data
	 * @param template the report template
	 * @throws ReportException if any step fails
	 */
	public void exportReport(ReportConfiguration config, ReportData data, ReportTemplate template)
			throws ReportException {
		persist(config, export(fill(config, data, template)));
	}

	/**
	 * Stores an exported report through the configured persister.
	 *
	 * @param config the report configuration
	 * @param stream the report bytes
	 * @throws ReportException if the report cannot be stored
	 */
	protected void persist(ReportConfiguration config, ByteArrayOutputStream stream) throws ReportException {
		reportPersister.persist(config, stream);
	}

	/**
	 * Populates a report.
	 *
	 * @param config the report configuration
	 * @param data the report data
	 * @param template the report template
	 * @return the filled report
	 * @throws ReportException if the report cannot be filled
	 */
	protected abstract Object fill(ReportConfiguration config, ReportData data, ReportTemplate template)
			throws ReportException;

	/**
	 * Exports a filled report.
	 *
	 * @param report the filled report
	 * @return the report bytes
	 * @throws ReportException if the report cannot be exported
	 */
	protected abstract ByteArrayOutputStream export(Object report) throws ReportException;
}

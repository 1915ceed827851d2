package gov.va.med.fw.report;

/**
 * A report template that gives its compiled form for a report configuration.
 */
public interface ReportTemplate {

	/**
	 * @param config the report configuration
	 * @return the compiled template (for a Jasper report a JasperReport)
	 * @throws ReportException if the template cannot be loaded or compiled
	 */
	public Object getCompiledTemplate(ReportConfiguration config) throws ReportException;
}

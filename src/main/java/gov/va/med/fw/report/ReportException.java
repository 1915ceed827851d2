package gov.va.med.fw.report;

import gov.va.med.fw.service.ServiceException;

/**
 * A failure to build, export or persist a report.
 */
public class ReportException extends ServiceException {

	private static final long serialVersionUID = 293659192L;

	/**
	 * @param message the detail message
	 */
	public ReportException(String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public ReportException(String message, Throwable cause) {
		super(message, cause);
	}
}

package gov.va.med.fw.report.data;

import gov.va.med.fw.report.ReportException;

/**
 * A failure to read the data of a report.
 */
public class ReportDataException extends ReportException {

	private static final long serialVersionUID = 98985143L;

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public ReportDataException(String message, Throwable cause) {
		super(message, cause);
	}
}

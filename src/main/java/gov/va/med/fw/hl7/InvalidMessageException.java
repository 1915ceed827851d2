package gov.va.med.fw.hl7;

import gov.va.med.fw.service.ServiceException;

/**
 * A message that cannot be processed.
 */
public class InvalidMessageException extends ServiceException {

	private static final long serialVersionUID = 3053532711L;

	/**
	 * @param message the detail message
	 */
	public InvalidMessageException(String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public InvalidMessageException(String message, Throwable cause) {
		super(message, cause);
	}
}

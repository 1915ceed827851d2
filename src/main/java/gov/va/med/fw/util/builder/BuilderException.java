package gov.va.med.fw.util.builder;

import gov.va.med.fw.service.ServiceException;

/**
 * A failure to build an object.
 */
public class BuilderException extends ServiceException {

	private static final long serialVersionUID = 1460014742L;

	/**
	 * @param message the detail message
	 */
	public BuilderException(String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public BuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}

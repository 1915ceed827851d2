package gov.va.med.fw.service;

/**
 * A failure of a service.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1372930324L;

	/**
	 * @param message the detail message
	 */
	public ServiceException(String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}

package gov.va.med.fw.util;

/**
 * A configuration that cannot work, found at run time.
 */
public class InvalidConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1080015271L;

	/**
	 * @param message the detail message
	 */
	public InvalidConfigurationException(String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public InvalidConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}

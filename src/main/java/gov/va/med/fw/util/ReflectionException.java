package gov.va.med.fw.util;

/**
 * A method that cannot be called by reflection.
 */
public class ReflectionException extends Exception {

	private static final long serialVersionUID = 101879688L;

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public ReflectionException(String message, Throwable cause) {
		super(message, cause);
	}
}

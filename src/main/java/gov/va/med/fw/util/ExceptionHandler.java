package gov.va.med.fw.util;

/**
 * Handles an exception raised while processing an input, for example by logging it.
 */
public interface ExceptionHandler {

	/**
	 * @param e the exception
	 * @param message a description of the failure
	 * @param input the input that caused the exception
	 */
	public void handleException(Throwable e, String message, Object input);
}

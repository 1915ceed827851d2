package gov.va.med.fw.util;

/**
 * Gives the handler of a kind of exception.
 */
public interface ExceptionHandlerFactory {

	/**
	 * @param exceptionClassName the class name of the exception
	 * @return its handler
	 */
	public ExceptionHandler getExceptionHandler(String exceptionClassName);
}

package gov.va.med.fw.service;

/**
 * More than one record found where one was expected.
 */
public class MultipleRecordsFoundException extends ServiceException {

	private static final long serialVersionUID = 61364321L;

	/**
	 * @param message the detail message
	 */
	public MultipleRecordsFoundException(String message) {
		super(message);
	}

}

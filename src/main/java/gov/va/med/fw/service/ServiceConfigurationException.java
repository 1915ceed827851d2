package gov.va.med.fw.service;

/**
 * A service that is not configured properly.
 */
public class ServiceConfigurationException extends ServiceException {

	private static final long serialVersionUID = 181414568L;

	/**
	 * @param message the detail message
	 */
	public ServiceConfigurationException(String message) {
		super(message);
	}

}

package gov.va.med.fw.service.jms;

import gov.va.med.fw.service.ServiceException;

/**
 * A failure to send or receive a JMS message.
 */
public class JMSServiceException extends ServiceException {

	private static final long serialVersionUID = 217559440L;

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public JMSServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}

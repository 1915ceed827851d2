package gov.va.med.fw.persistent;

import gov.va.med.fw.service.ServiceException;

/**
 * A failure of a data access object.
 */
public class DAOException extends ServiceException {

	private static final long serialVersionUID = 181446672L;

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}

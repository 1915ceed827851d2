package gov.va.med.fw.service.jms;

import gov.va.med.fw.security.UserCredentials;

/**
 * A built message payload with the credentials to process it under.
 */
public class SecureMessageWrapper {

	private Object payload = null;

	private UserCredentials userCredentials = null;

	/**
	 * @return the payload
	 */
	public Object getPayload() {
		return payload;
	}

	/**
	 * @param payload the payload
	 */
	public void setPayload(Object payload) {
		this.payload = payload;
	}

	/**
	 * @return the credentials to process the payload under
	 */
	public UserCredentials getUserCredentials() {
		return userCredentials;
	}

	/**
	 * @param userCredentials the credentials to process the payload under
	 */
	public void setUserCredentials(UserCredentials userCredentials) {
		this.userCredentials = userCredentials;
	}
}

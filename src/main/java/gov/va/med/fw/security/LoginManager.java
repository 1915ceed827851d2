package gov.va.med.fw.security;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * Logs users in and out of the security context of the current thread.
 */
public interface LoginManager {

	/**
	 * Authenticates the credentials and puts the result in the security context, with the
	 * request's details attached.
	 *
	 * @param request the web request, or null
	 * @param userCredentials the credentials
	 * @throws LoginException if the authentication fails
	 */
	void login(HttpServletRequest request, UserCredentials userCredentials) throws LoginException;

	/**
	 * Authenticates the credentials, or logs verified credentials in anonymously, and puts the
	 * result in the security context.
	 *
	 * @param userCredentials the credentials
	 * @throws LoginException if the authentication fails
	 */
	void login(UserCredentials userCredentials) throws LoginException;

	/**
	 * Logs in anonymously.
	 */
	void loginAnonymous();

	/**
	 * Logs in anonymously under a logical id.
	 *
	 * @param logicalID the id to record for audit
	 */
	void loginAnonymous(String logicalID);

	/**
	 * Clears the authentication of the current thread.
	 */
	void logout();

	/**
	 * Clears the authentication of the current thread and of the request's session.
	 *
	 * @param request the web request
	 */
	void logout(HttpServletRequest request);
}

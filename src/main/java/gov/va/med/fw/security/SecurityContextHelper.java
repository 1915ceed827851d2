package gov.va.med.fw.security;

import gov.va.med.fw.model.UserPrincipalImpl;

import javax.security.auth.login.LoginException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Sets up and reads the security context of the current thread.
 */
public class SecurityContextHelper {

	/**
	 * Logs the credentials in on the current thread: anonymous credentials anonymously under
	 * their logical id, others through the login manager's login.
	 *
	 * @param loginManager the login manager
	 * @param credentials the credentials
	 * @throws LoginException if the login fails
	 */
	public static void initSecurityContextOnThread(LoginManager loginManager,
			UserCredentials credentials) throws LoginException {
		if (credentials.isAnonymous()) {
			loginManager.loginAnonymous(credentials.getLogicalID());
		} else {
			loginManager.login(credentials);
		}
	}

	/**
	 * @return the security context built from the current thread's authentication, or null when
	 *         there is none
	 */
	public static SecurityContext getSecurityContext() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth == null) {
			return null;
		}
		UserPrincipal user = (auth.getPrincipal() instanceof UserPrincipal) ? (UserPrincipal) auth
				.getPrincipal() : new UserPrincipalImpl(auth.getName());
		return new SecurityContext(user, auth.getAuthorities(), auth.getDetails());
	}
}

package gov.va.med.fw.security;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * The user name and password token the LoginManager authenticates.
 */
public class AuthenticationToken extends UsernamePasswordAuthenticationToken {

	private static final long serialVersionUID = -6218404893465873521L;

	/**
	 * @param principal the user name
	 * @param credentials the password
	 */
	public AuthenticationToken(Object principal, Object credentials) {
		super(principal, credentials);
	}
}

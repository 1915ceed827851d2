package gov.va.med.fw.security;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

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

	/**
	 * Makes an authenticated token, as an authentication provider returns it.
	 *
	 * @param principal the user name
	 * @param credentials the password
	 * @param authorities the user's granted authorities
	 */
	public AuthenticationToken(Object principal, Object credentials,
			Collection<? extends GrantedAuthority> authorities) {
		super(principal, credentials, authorities);
	}
}

package gov.va.med.fw.security;

import java.security.Principal;
import java.util.Collection;

/**
 * A logged-in user: its credentials and its roles.
 */
public interface UserPrincipal extends Principal {

	/**
	 * @return the credentials of this user
	 */
	UserCredentials getUserCredentials();

	/**
	 * @return the roles of this user, as RolePrincipal objects
	 */
	Collection getUserRoles();
}

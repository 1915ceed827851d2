package gov.va.med.fw.security;

import gov.va.med.fw.service.ServiceException;

/**
 * Authenticates users against an LDAP directory and looks them up.
 */
public interface LDAPService {

	/**
	 * Binds with the given credentials and returns the user they name.
	 *
	 * @param userName an account name or a user principal name (name@domain)
	 * @param password the password
	 * @return the user, or null if the directory has no record of it
	 * @throws ServiceException if the bind or the search fails
	 */
	UserPrincipal authenticate(String userName, String password) throws ServiceException;

	/**
	 * @param userName an account name or a user principal name (name@domain)
	 * @return the user, or null if not found
	 * @throws ServiceException if several users match or the search fails
	 */
	UserPrincipal getUserInfo(String userName) throws ServiceException;

	/**
	 * @param firstName the first name, or null
	 * @param lastName the last name, or null
	 * @param middleName the middle initials, or null
	 * @return the user, or null if not found
	 * @throws ServiceException if several users match or the search fails
	 */
	UserPrincipal getUserInfo(String firstName, String lastName, String middleName)
		throws ServiceException;
}

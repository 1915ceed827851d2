package gov.va.med.fw.model;

import gov.va.med.fw.security.RolePrincipal;
import gov.va.med.fw.security.UserCredentials;
import gov.va.med.fw.security.UserPrincipal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A user with its credentials and roles.
 */
public class UserPrincipalImpl implements UserPrincipal, Serializable {

	private static final long serialVersionUID = -3306318455291530614L;

	private UserCredentials userCredentials = new UserCredentials();
	private List userRoles = new ArrayList();

	/**
	 * @param name the user id
	 */
	public UserPrincipalImpl(String name) {
		this(name, null);
	}

	/**
	 * @param name the user id
	 * @param password the password
	 */
	public UserPrincipalImpl(String name, String password) {
		userCredentials.setUserID(name);
		userCredentials.setPassword(password);
	}

	/**
	 * @return the user id
	 */
	public String getName() {
		return userCredentials.getUserID();
	}

	/**
	 * @see gov.va.med.fw.security.UserPrincipal#getUserCredentials()
	 */
	public UserCredentials getUserCredentials() {
		return userCredentials;
	}

	/**
	 * @see gov.va.med.fw.security.UserPrincipal#getUserRoles()
	 */
	public Collection getUserRoles() {
		return userRoles;
	}

	/**
	 * @param role a role of this user
	 */
	public void addUserRole(RolePrincipal role) {
		userRoles.add(role);
	}

	/**
	 * @param anonymous true if this user is logged in anonymously
	 */
	public void setAnonymous(boolean anonymous) {
		userCredentials.setAnonymous(anonymous);
	}

	/**
	 * @param logicalName the logical id of this user
	 */
	public void setLogicalName(String logicalName) {
		userCredentials.setLogicalID(logicalName);
	}
}

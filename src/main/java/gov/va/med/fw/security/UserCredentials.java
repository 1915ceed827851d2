package gov.va.med.fw.security;

import java.io.Serializable;

/**
 * The credentials a user logs in with: a user id and password, or an anonymous login under a
 * logical id (the id written to audit records).
 */
public class UserCredentials implements Serializable {

	private static final long serialVersionUID = 4417720393012659181L;

	private String userID;
	private String password;
	private String logicalID;
	private boolean anonymous = false;
	private boolean verified = false;

	/**
	 * @return the user id
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * @param userID the user id
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the logical id, used in place of the user id when set
	 */
	public String getLogicalID() {
		return logicalID;
	}

	/**
	 * @param logicalID the logical id
	 */
	public void setLogicalID(String logicalID) {
		this.logicalID = logicalID;
	}

	/**
	 * @return true when these credentials log in anonymously
	 */
	public boolean isAnonymous() {
		return anonymous;
	}

	/**
	 * @param anonymous true to log in anonymously
	 */
	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	/**
	 * @return true when these credentials have already been authenticated
	 */
	public boolean isVerified() {
		return verified;
	}

	/**
	 * @param verified true when these credentials have already been authenticated
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;
	}
}

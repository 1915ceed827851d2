package gov.va.med.fw.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Holds security information for the user logged in.
 *
 */
public class SecurityContext implements Serializable {

	public static final int AUDIT_ID_MAX_LENGTH = 30;
	private static final long serialVersionUID = -1823587167685741329L;
	private static final RolePrincipal[] EMPTY_ARRAY_ROLE_PRINCIPAL = {};
	private UserPrincipal userPrincipal;
	private Object details = null;
	/**
	 * Holds authority strings only when built from the second constructor. The first constructor
	 * leaves it empty, so isUserInRole returns false and getRolesAsStrings returns an empty array.
	 * getUserRoles reads the principal's own roles instead.
	 */
	private List roles = new ArrayList();

	public SecurityContext(UserPrincipal userPrincipal) {
		// A null principal is rejected here.
		if(userPrincipal == null) {
			throw new IllegalArgumentException("UserPrincipal can not be NULL.");
		}
		this.userPrincipal = userPrincipal;
	}

	public SecurityContext(UserPrincipal userPrincipal,
			Collection<? extends GrantedAuthority> authorities, Object details) {
		this.userPrincipal = userPrincipal;
		this.details = details;
		if (authorities != null) {
			Iterator<? extends GrantedAuthority> it = authorities.iterator();
			while (it.hasNext()) {
				GrantedAuthority authority = it.next();
				this.roles.add(authority.getAuthority());
			}
		}
	}

	public UserPrincipal getUserPrincipal() {
		return userPrincipal;
	}
	

	/**
	 * Returns user name.
	 * isStandardizeName is used to convert the name to the audit
	 * standard size.
	 * @param standardizeName 
	 * @return standardized name.
	 * @see standardizeAuditId
	 */
	public String getUserName(boolean standardizeName){
        // The logical id takes precedence over the user id. This requires a principal whose
        // credentials are set.
        UserCredentials cred = this.getUserPrincipal().getUserCredentials();
        String id =  (cred.getLogicalID()!=null)?cred.getLogicalID():cred.getUserID();
        return (standardizeName)?standardizeAuditId(id):id;
	}

	/**
	 * Returns standardized user name.
	 * 
	 * @return
	 * @see standardizeAuditId
	 */
	public String getUserName(){
		return getUserName(true);
	}

	
	/**
	 * This will return Id to be used for audit. 
	 * 
	 * If length exceeds AUDIT_ID_MAX_LENGTH, id will be truncated at AUDIT_ID_MAX_LENGTH.
	 * 
	 * @param id
	 * @return Return an id to be used for audit process.
	 */
	public static String standardizeAuditId(String id) {
		// Ids longer than 30 characters are cut to the first 30, so a 35-character id keeps
		// characters 0 to 29. Null and shorter ids are returned as they are.
		if(id!=null && id.length()>AUDIT_ID_MAX_LENGTH){
			id = id.substring(0, AUDIT_ID_MAX_LENGTH);
		}
		return id;
	}

	public RolePrincipal[] getUserRoles() {
		if (userPrincipal != null && userPrincipal.getUserRoles() != null) {
			// The shared zero-length array only supplies the element type; toArray returns a new
			// array when there are roles.
			return (RolePrincipal[]) userPrincipal.getUserRoles().toArray(
					EMPTY_ARRAY_ROLE_PRINCIPAL);
		}

		return EMPTY_ARRAY_ROLE_PRINCIPAL;
	}
	
	public String[] getRolesAsStrings(){
		return (String[])roles.toArray(new String[0]);
	}

	public boolean isUserInRole(String roleName) {
		if (roleName == null) {
			return false;
		} else {
			for (int i = 0; i < roles.size(); i++) {
				if (roleName.equals(roles.get(i))) {
					return true;
				}
			}
		}
		return false;
	}
	
	public WebAuthenticationDetails getWebAuthenticationDetails(){
		if(details != null && details instanceof WebAuthenticationDetails){
			return (WebAuthenticationDetails)details;
		}
		return null;
	}

	/**
	 * returns the details of the authentication as a string
	 * @return
	 */
	public String getDetails(){
		if(details == null){
			return null;
		}
		return details.toString();
	}
	
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		if(userPrincipal != null){
			return userPrincipal.getName();
		}else{
			return "";
		}
	}

	/**
	 * Allows the authentication to be overridden with a
	 * logical name, stored as the logical id of the user credentials.
	 * @param name
	 */
	public void setLogicalName(String name) {
		// Because the logical id takes precedence, this changes what getUserName returns from now
		// on.
		this.userPrincipal.getUserCredentials().setLogicalID(name);
	}
}

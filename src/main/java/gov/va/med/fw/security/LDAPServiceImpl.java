package gov.va.med.fw.security;

import gov.va.med.fw.model.UserPrincipalImpl;
import gov.va.med.fw.service.AbstractComponent;
import gov.va.med.fw.service.MultipleRecordsFoundException;
import gov.va.med.fw.service.ServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.sasl.Sasl;

/**
 * Implementation of LdapService. 
 * 
 *
 */
public class LDAPServiceImpl extends AbstractComponent implements LDAPService {

	public static final String LDAP_ATTR_USER_PRINCIPAL_NAME =
		"userPrincipalName";
	public static final String LDAP_ATTR_USER_ACCOUNT_NAME = "sAMAccountName";
	public static final String LDAP_ATTR_USER_FIRST_NAME = "givenName";
	public static final String LDAP_ATTR_USER_LAST_NAME = "sn";
	public static final String LDAP_ATTR_USER_JOB_TITLE = "title";
	public static final String LDAP_ATTR_USER_MIDDLE_INITIALS = "initials";
	public static final String LDAP_DISTINGUISHED_NAME = "distinguishedName";

	private String domainContext = "DC=corp,DC=example";
	private String ldapInitialContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	private String authentication = "simple";
	private String securityRealm = null;
	private String ldapSASLqopMode = null;
	private String adminUserId = null;
	private String adminPassword = null;
	private List ldapServers = new ArrayList();
	private int timeOutMilliSeconds = 5000;

	/************************************************************************************
	 * @see gov.va.med.fw.security.LDAPService#authenticate(java.lang.String,
	 *      java.lang.String)
	 */
	public UserPrincipal authenticate(String userName, String password)
		throws ServiceException {
		UserPrincipal user = null;
		// The bind with the caller's own credentials is the password check, and the same
		// connection then reads the user's record. It is opened before the try block, so a failed
		// bind never reaches closeConnection. An empty password would make the simple bind
		// anonymous, so it is refused as a failed bind.
		if ("".equals(password)) {
			throw new ServiceException("LDAP Connection Failed");
		}
		DirContext connection = getConnection(userName, password);
		try {
			user = getUserInfo(connection, userName, null, null, null);
		} finally {
			// Closed in finally, so the bind is released even when the lookup throws, for example
			// on multiple matches.
			closeConnection(connection);
		}
		return user;
	}

	/**
	 * Searches the LDAP server for the given userID and returns the UserPrincipal
	 * Object. If no records are found for the given userID, returns null
	 * 
	 * @param userName
	 * @return UserPrincipal the userprincipal or null if not found
	 * @exception ServiceException - is thrown if multiple records are found or an LDAP Error occurs
	 */
	public UserPrincipal getUserInfo(String userName) throws ServiceException {
		// Lookups that are not authentications bind with the configured admin credentials.
		DirContext connection = getConnection();
		UserPrincipal user = null;
		try {
			user = getUserInfo(connection, userName, null, null, null);			
		} finally {
			closeConnection(connection);
		}
		return user;
	}
	
	/************************************************************************************
	 * @see gov.va.med.fw.security.LDAPService#getUserInfo(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public UserPrincipal getUserInfo(
		String firstName,
		String lastName,
		String middleName)
		throws ServiceException {
		DirContext connection = getConnection();
		UserPrincipal user = null;
		try {
			user = getUserInfo(connection, null, firstName, lastName, middleName);			
		} finally {
			closeConnection(connection);
		}
		return user;		
	}


	/**
	 * @return the authentication
	 */
	public String getAuthentication() {
		return authentication;
	}

	/**
	 * @param authentication refer to LDAP documentation for options
	 */
	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	/**
	 * @return the domainContext
	 */
	public String getDomainContext() {
		return domainContext;
	}

	/**
	 * @param domainContext the domainContext to set
	 */
	public void setDomainContext(String domainContext) {
		this.domainContext = domainContext;
	}

	/**
	 * @return the ldapInitialContextFactory
	 */
	public String getLdapInitialContextFactory() {
		return ldapInitialContextFactory;
	}

	/**
	 * @param ldapInitialContextFactory the ldapInitialContextFactory to set
	 */
	public void setLdapInitialContextFactory(String ldapInitialContextFactory) {
		this.ldapInitialContextFactory = ldapInitialContextFactory;
	}
	
	/**
	 * @return the ldap SASL qop mode.
	 */
	public String getLdapSASLqopMode() {
		return ldapSASLqopMode;
	}

	/**
	 * @param ldapSASLqopMode the SASL qop mode for LDAP lookups
	 */
	public void setLdapSASLqopMode(String ldapSASLqopMode) {
		this.ldapSASLqopMode = ldapSASLqopMode;
	}

	/**
	 * @return the securityRealm
	 */
	public String getSecurityRealm() {
		return securityRealm;
	}


	/**
	 * @param securityRealm the securityRealm to set
	 */
	public void setSecurityRealm(String securityRealm) {
		this.securityRealm = securityRealm;
	}

	/**
	 * @return Returns the adminPassword.
	 */
	public String getAdminPassword() {
		return adminPassword;
	}
	/**
	 * @param adminPassword the adminPassword to set.
	 */
	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}
	/**
	 * @return Returns the adminUserId.
	 */
	public String getAdminUserId() {
		return adminUserId;
	}
	/**
	 * @param adminUserId the adminUserId to set.
	 */
	public void setAdminUserId(String adminUserId) {
		this.adminUserId = adminUserId;
	}
	
    /**
     * @return list of ldap servers
     */
    public List getLdapServers() {
        return ldapServers;
    }
    /**
     * @param ldapServers
     */
    public void setLdapServers(List ldapServers) {
        // A null or empty list is ignored and the current list is kept.
        if(ldapServers!=null && ldapServers.size()>0)
            this.ldapServers = ldapServers;
    }    
	/**
	 * @return Returns the timeOutMilliSeconds.
	 */
	public int getTimeOutMilliSeconds() {
		return timeOutMilliSeconds;
	}
	/**
	 * @param timeOutMilliSeconds the timeOutMilliSeconds to set
	 */
	public void setTimeOutMilliSeconds(int timeOutMilliSeconds) {
		// Zero or negative values are ignored and the previous limit, 5000 ms by default, stays. A
		// SearchControls time limit of 0 would mean waiting without limit.
		if(timeOutMilliSeconds>0)
			this.timeOutMilliSeconds = timeOutMilliSeconds;
	}
	
	
	/**
	 * Builds an AND filter from whichever criteria are non-null and returns null when nothing
	 * matches. With all criteria null the filter is just (&(objectclass=User)), so more than one
	 * user in the directory raises MultipleRecordsFoundException.
	 */
	private UserPrincipal getUserInfo(DirContext connection, String userName, String firstName, String lastName,
			String middleName) throws ServiceException {
		UserPrincipal user = null;
		try {
			// Setup search controls
			SearchControls searchCtls = new SearchControls(
					SearchControls.SUBTREE_SCOPE,
					0,
					getTimeOutMilliSeconds(),
					new String[] { LDAP_ATTR_USER_PRINCIPAL_NAME,
							LDAP_ATTR_USER_ACCOUNT_NAME,
							LDAP_ATTR_USER_FIRST_NAME, LDAP_ATTR_USER_LAST_NAME,
							LDAP_ATTR_USER_JOB_TITLE,
							LDAP_ATTR_USER_MIDDLE_INITIALS,
							LDAP_DISTINGUISHED_NAME }, false, false);
			
	
			// Build search filter based on available data
			StringBuffer searchFilter = new StringBuffer(
					"(&(objectclass=User)");
			if (userName != null) {
	
				// Escape the username
				String filteredUserName = escapeDN(userName);
	
				// Check to see if username is a UPN
				if (userName.indexOf('@') > 0) {
					searchFilter.append("("
							+ LDAP_ATTR_USER_PRINCIPAL_NAME + "="
							+ filteredUserName + ")");
				} else {
					searchFilter.append("("
							+ LDAP_ATTR_USER_ACCOUNT_NAME + "="
							+ filteredUserName + ")");
				}
			}
			if (firstName != null) {
				searchFilter.append("(" + LDAP_ATTR_USER_FIRST_NAME + "="
						+ escapeDN(firstName) + ")");
			}
			if (lastName != null) {
				searchFilter.append("(" + LDAP_ATTR_USER_LAST_NAME + "="
						+ escapeDN(lastName) + ")");
			}
			if (middleName != null) {
				searchFilter.append("(" + LDAP_ATTR_USER_MIDDLE_INITIALS
						+ "=" + escapeDN(middleName) + ")");
			}
			// Closes the "(&" opened when the buffer was created.
			searchFilter.append(")");
	
			// Send LDAP search request
			NamingEnumeration results = connection.search(getDomainContext(),
					searchFilter.toString(), searchCtls);
	
			// Iterate through results
			if (results.hasMoreElements()) {
				
				// expect only one record
				SearchResult sr = (SearchResult) results.next();
		        // Exactly one match is required. A second result throws even though the first was
		        // already read.
		        if (results.hasMoreElements()) {
		        	results.close();
		    		throw new MultipleRecordsFoundException("Multiple Records found");
		        }
				Attributes attrs = sr.getAttributes();
				if (attrs != null) {
					Map properties = new HashMap();
					NamingEnumeration ae = attrs.getAll();
					while (ae.hasMore()) {
						Attribute attr = (Attribute) ae.next();
						String attributeName = attr.getID();
						NamingEnumeration e = attr.getAll();
						// Only the first value of a multi-valued attribute is kept; attributes
						// with no values are left out of the map.
						if (e.hasMoreElements()) {
							properties.put(attributeName, e.nextElement());
						}					
					}
					user = buildUserPrincipal(properties);
				}
			}
			return user;
		} catch (ServiceException se) {
			throw se;
		} catch (Exception ex) {
			throw new ServiceException("LDAP Query failed", ex);
		}

	}

	/** 
	 * Escape characters that have special meaning to an LDAP search filter.
	 * 
	 * @param name
	 * @return escaped Name without any special characters
	 */
	private static String escapeDN(final String name) {

		StringBuffer sb = new StringBuffer();
		
		// every '#' and space, leading and trailing ones included, is escaped once in the loop
		for (int i = 0; i < name.length(); i++) { 
		
			char curChar = name.charAt(i); 
			
		    switch(curChar) {    		
		     case '\\': sb.append("\\\\"); break;
		    case ',': sb.append("\\,"); break;
		    case '+': sb.append("\\+"); break;
		    case '"': sb.append("\\\""); break;
		    case '<': sb.append("\\<"); break;
		    case '>': sb.append("\\>"); break;
		    case ';': sb.append("\\;"); break;
		    case '#' : sb.append("\\#"); break; //add an escape char
		    case ' ' : sb.append("\\ "); break; //add an escape char
		    case '/' : sb.append("\\/"); break; //add an escape char
		    case '*' : sb.append("\\*"); break;
		    case '(' : sb.append("\\("); break;
		    case ')' : sb.append("\\)"); break;
		    case '\'' : sb.append("\\'"); break;
		    default: sb.append(curChar);
		    }
		}
		return sb.toString();
	}

	/**
	 * Depending on the LDAP Server implementation, this method needs to be
	 * overridden.
	 * 
	 * @param properties
	 * @return
	 */
	protected UserPrincipal buildUserPrincipal(Map properties) {
		String userName = (String) properties
				.get(LDAPServiceImpl.LDAP_ATTR_USER_PRINCIPAL_NAME);
		// An account without a principal name is named by its account name.
		if (userName == null) {
			userName = (String) properties.get(LDAPServiceImpl.LDAP_ATTR_USER_ACCOUNT_NAME);
		}
		if (userName != null && userName.indexOf('@') >= 0) {
			userName = userName.substring(0, userName.indexOf('@'));
		}
		return new UserPrincipalImpl(userName);
	}

	// closes the given connection, logging any failure
	private void closeConnection(DirContext connection) {
		try {
			// Close the context to release the connection
			connection.close();
		} catch (Exception ex) {
			// Close failures are logged, not thrown, so they do not replace the result or an
			// exception already leaving the finally block.
			logger.error("LDAP Connection could not be closed", ex);
		}
	}

	/**
	 * Gets the connection for Admin UserName and password set to LDAP service Try each of the server URLs to find one that is
	 * connected. Using the admin name and password. If connected, then move this to the top of the list to save time for next
	 * request.
	 * 
	 * @return connection to be closed after usage
	 * @throws ServiceException
	 *             Authentication Exception or Communication exception to the LDAP server
	 */
	private DirContext getConnection() throws ServiceException {
		return getConnection(getAdminUserId(), getAdminPassword());
	}	

	/**
	 * Try each of the server URLs to find one that is connected. Using the user name and password. If connected, then move this to
	 * the top of the list to save time for next request.
	 * 
	 * @param userName
	 * @param password
	 * @return
	 * @throws ServiceException
	 *             Authentication Exception or Communication exception to the LDAP server
	 */
	private DirContext getConnection(String userName, String password)
			throws ServiceException {

		List servers = getLdapServers();
		ServiceException prevEx = null;
		int i = 0;
		// Servers are tried in list order. When a server other than the first succeeds, it swaps
		// places with index 0 so the next call tries it first. For example, [a, b, c] with b
		// succeeding becomes [b, a, c]. The swap changes the list returned by getLdapServers in
		// place.
		while (i < servers.size()) {
			try {
				DirContext context = getConnection(((String) servers.get(i)),
						userName, password);
				// move the this server to the top of the list
				if (i > 0) {
					// the swap is made whole under the list's lock, so threads that swap at once
					// neither lose nor duplicate a server
					synchronized (servers) {
						String newPrimary = (String) servers.get(i);
						String oldPrimary = (String) servers.get(0);
						servers.set(0, newPrimary);
						servers.set(i, oldPrimary);
						setLdapServers(servers);
					}
				}
				return context;
			} catch (ServiceException e) {
				// Only the last failure is kept; it is thrown after every server has failed.
				prevEx = e;
				logger.error("LDAP Connection attempt with server "
						+ servers.get(i) + " Failed");
				i++;
			}
		}
		// prevEx is null only when the server list is empty.
		if (prevEx == null) {
			throw new ServiceException("LADP Connextion failed");
		} else {
			throw prevEx;
		}
	}

	
	/**
	 * Opens the connection to the LDAP Directory Service.
	 * 
	 * @param userName
	 * @param password
	 * @return
	 * @throws ServiceException
	 *             thrown if any error occurs during the operation
	 */
	private DirContext getConnection(String ldapServer, String userName,
			String password) throws ServiceException {
		DirContext connection;
		try {
			// Setup JNDI properties
			Hashtable env = new Hashtable(10);
			env.put(Context.PROVIDER_URL, ldapServer);
			env.put(Context.INITIAL_CONTEXT_FACTORY,
					getLdapInitialContextFactory());

			env.put(Context.SECURITY_AUTHENTICATION, getAuthentication());
			env.put(Context.SECURITY_PRINCIPAL, userName);
			// The password is passed as UTF-8 bytes, so the encoding does not depend on the
			// platform default. A null password fails here and is reported as a connection
			// failure.
			byte[] pwdBytes = password.getBytes("UTF-8");
			env.put(Context.SECURITY_CREDENTIALS, pwdBytes);
			// Realm and qop are added only when configured; they matter only when authentication
			// names a SASL mechanism.
			if (getSecurityRealm() != null) {
				env.put("java.naming.security.sasl.realm", getSecurityRealm());
			}
			if (getLdapSASLqopMode() != null) {
				env.put(Sasl.QOP, getLdapSASLqopMode());
			}

			// Create a new initial directory context
			connection = new InitialDirContext(env);
		} catch (Exception ex) {
			// Any failure, including a wrong password, becomes a ServiceException. The server loop
			// then treats it like a connection failure and tries the next server.
			throw new ServiceException("LDAP Connection Failed", ex);
		}
		return connection;
	}
}

package gov.va.med.fw.security;

import gov.va.med.fw.model.RolePrincipalImpl;
import gov.va.med.fw.model.UserPrincipalImpl;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.Validate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.memory.UserAttribute;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

public class LoginManagerImpl implements InitializingBean, LoginManager {
	
	protected transient Logger log = LogManager.getLogger(getClass());
	
	// For setting the Authentication Manager
	private AuthenticationManager authenticationManager;

	// For setting anonymous user identification, password, and roles
	private String anonymousKey;
	private UserAttribute anonymousUserAttribute;
	
	private Class context;

	
	public AuthenticationManager getAuthenticationManager() {
		return authenticationManager;
	}

	public void setAuthenticationManager(AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}
	
	/**
	 * Get Generic Context Class to be used as Authentication Holder
	 * @return
	 */
	public Class getContext() {
		return context;
	}


	/**
	 * Set Generic Context Class to be used as Authentication Holder.
	 * Define a custom context implementation to satisfy the needs of
	 * the application that is configuring acegi security.
	 * @param context
	 */
	public void setContext(Class context) {
		this.context = context;
	}


	public String getAnonymousKey() {
		return anonymousKey;
	}


	public void setAnonymousKey(String anonymousKey) {
		this.anonymousKey = anonymousKey;
	}


	public UserAttribute getAnonymousUserAttribute() {
		return anonymousUserAttribute;
	}

	public void setAnonymousUserAttribute(UserAttribute anonymousUserAttribute) {
		this.anonymousUserAttribute = anonymousUserAttribute;
	}


	/**
	 * Both properties are required. The context class must implement Spring's SecurityContext,
	 * because generateNewContext creates it through its no-argument constructor.
	 */
	public void afterPropertiesSet() throws Exception {
		if(authenticationManager == null) {
			throw new IllegalArgumentException("Missing required property - AuthenticationManager: Must be specified.");
		}
		if (context == null || 
		   !org.springframework.security.core.context.SecurityContext.class.isAssignableFrom(context)) {
			throw new IllegalArgumentException("context must be defined and implement Context " +
						"(typically use org.springframework.security.core.context.SecurityContext)");
		}
	}

	/**
	 * @see LoginManager.login
	 */
	public void login (HttpServletRequest request, UserCredentials userCredentails) throws LoginException {
		Validate.notNull(userCredentails, "Null UserCredentails not allowed.");
		Validate.notNull(userCredentails.getUserID(), "Null username not allowed.");
		doAuthentication(request, userCredentails);
	}

	/**
	 * @see LoginManager.login
	 */
	public void login(UserCredentials userCredentails) throws LoginException {
		// if UseCredentails has already been authenticated,
		// then authentication has already completed.
		if (userCredentails.isVerified()) {
			// Verified credentials bypass the authentication manager and are logged in anonymously
			// under the logical id, or the user id when no logical id is set. Anonymous access
			// must therefore be configured, or this throws IllegalArgumentException.
			initializeUser(userCredentails);
		}else{
			// A null request means no web details are attached to the authentication.
			login(null, userCredentails);
		}
	}
	
	
	/**
	 * Logs in anonymously under the logical id, or the user id if none is set
	 * @param userCredentials
	 */
	private void initializeUser(UserCredentials userCredentials) {
		String id = (userCredentials.getLogicalID()!=null)?userCredentials.getLogicalID():userCredentials.getUserID();
		loginAnonymous(id);		
	}

	/**
	 * @see LoginManager.loginAnonymous
	 */
	public void loginAnonymous() throws IllegalStateException{
		loginAnonymous(null);
	}
	
	/**
	 * @see LoginManager.loginAnonymous
	 */
	public void loginAnonymous(String logicalID) throws IllegalStateException{
		// Throws IllegalArgumentException when either anonymousKey or anonymousUserAttribute is
		// unset.
		if (allowAnonymous()) {
			doAnonymousAuthentication(logicalID);
		}else{
			throw new IllegalArgumentException("Anonymous login not allowed.");
		}
	}

	/**
	 * Returns true of this manager is configured for anonymous access.
	 * This is determined if the anonymous user attribute and key 
	 * attributes have been configured.
	 * @return
	 */
	private boolean allowAnonymous() {
		return ( anonymousKey != null && anonymousUserAttribute != null );
	}

	/**
	 * This method will attempt to login a user to the current authentication
	 * provider
	 * Callers are responsible to call the logout method when the users has logged off.
	 * @param request
	 * @param userCredentials
	 * @throws LoginException
	 */
	private AuthenticationToken doAuthentication(HttpServletRequest request, UserCredentials userCredentials) throws LoginException {
		AuthenticationToken authToken = new AuthenticationToken(userCredentials.getUserID(), userCredentials.getPassword());
		try {
			// The cast requires the manager to return an AuthenticationToken for this request.
			AuthenticationToken result = (AuthenticationToken)getAuthenticationManager().authenticate(authToken);
			onSuccessfulAuthentication(request, result);
			return result;
		} catch (AuthenticationException e) {
			String errMsg = "Error while authenticating user "
					+ userCredentials.getUserID();
			if (log.isErrorEnabled()) {
				String exClassName = (e.getCause() != null) ? e.getCause().getClass().getName() : null;
				if (LoginException.class.getName().equals(exClassName)) {
					log.error(errMsg, e);
				}
			} else if (log.isInfoEnabled()) {
				log.info(errMsg, e);
			}
			// Clears the context on failure so an earlier authentication does not stay in place.
			onUnsuccessfulAuthentication(request, e);
			
			// if the cause is LoginException, rethrow that instead
			if (e.getCause() instanceof LoginException) {
				throw (LoginException) e.getCause();
			}else{
				throw new LoginException(e.toString());
			}
		}		
	}
	

	protected void onUnsuccessfulAuthentication(HttpServletRequest request,
			AuthenticationException ae) {
		// clear the authentication held in the context
		setAcegiSecureContext(null);
	}


	protected void onSuccessfulAuthentication(HttpServletRequest request,
			AuthenticationToken result) {
		if(request != null){
			setDetails(request, result);
		}
		setAcegiSecureContext(result);
	}

	/**
	 * This method will set the acegi secure context with the a
	 * specified anonymous user name, anonymout key and assign 
	 * anonymous user roles
	 * @param logicalID the name of context identifier. This is an audit record id.
	 * @return
	 */
	private Authentication doAnonymousAuthentication(String logicalID) {		
		
		// Authentication an anonymous token via acegi
		AnonymousAuthenticationToken token = new AnonymousAuthenticationToken(
				anonymousKey,
				anonymousUserAttribute.getPassword(),
				anonymousUserAttribute.getAuthorities());
		// The authentication manager must have a provider that accepts an
		// AnonymousAuthenticationToken built with this key.
		Authentication result = authenticationManager.authenticate(token);
		
		// Create user principal and place in context
		UserPrincipalImpl anonPrin = new UserPrincipalImpl(
				result.getName(),
				(String)result.getCredentials());
		anonPrin.setAnonymous(true);
		anonPrin.setLogicalName(logicalID);
		
		// Copy authorities from result authentication
		GrantedAuthority[] authorities = new GrantedAuthority[result.getAuthorities().size()];
		// The authorities become role principals on the user and also stay on the rebuilt token.
		authorities = result.getAuthorities().toArray(authorities);
		for (int i = 0; i < authorities.length; i++) {
			GrantedAuthority authority = authorities[i];
			anonPrin.addUserRole(new RolePrincipalImpl(authority.getAuthority()));
		}
		// The token is rebuilt with the UserPrincipalImpl as principal, so later readers of the
		// context get the anonymous flag, logical name and roles.
		result = new AnonymousAuthenticationToken(anonymousKey,
				anonPrin,
				result.getAuthorities());

		setAcegiSecureContext(result);
		return result;
	}

	
	/** 
	 * @see LoginManagerImpl.logout
	 */
	public void logout (){
        // Clear the authentication from the current context
		org.springframework.security.core.context.SecurityContext ctxt = SecurityContextHolder.getContext();
		if(ctxt != null && ctxt instanceof org.springframework.security.core.context.SecurityContext){
			ctxt.setAuthentication(null);
		}
	}
	
	/** 
	 * @see LoginManagerImpl.logout
	 */
	public void logout (HttpServletRequest request) {
		// Remove the Secure Context from the session
		logout();
		// getSession(false) avoids creating a session just to log out.
		HttpSession httpSession = request.getSession(false);
		if (httpSession != null) {
			// This is the session key Spring Security uses by default to store the context between
			// requests.
			httpSession.removeAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
		}
	}
	
	/**
	 * Populates the secure context with the specified auth object
	 * @param auth
	 */
	private void setAcegiSecureContext(Authentication auth){
		
		// A context is created from the configured class only when the holder has none.
		if(SecurityContextHolder.getContext()==null){
			try {
				SecurityContextHolder.setContext(generateNewContext());			
			}catch(Exception e){
				RuntimeException re = new IllegalStateException("Unable to generateNewContext");
				re.initCause(e);
				throw re;
			}
		}
		
		org.springframework.security.core.context.SecurityContext sc = SecurityContextHolder.getContext();
		sc.setAuthentication(auth);
		SecurityContextHolder.setContext(sc);
	}


	protected void setDetails(HttpServletRequest request,
			AuthenticationToken authRequest) {
		authRequest.setDetails(new WebAuthenticationDetails(request));
	}
	
	private org.springframework.security.core.context.SecurityContext generateNewContext() throws Exception {
		return (org.springframework.security.core.context.SecurityContext)context.newInstance();
	}
}

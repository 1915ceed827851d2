package gov.va.med.fw.ui.struts;

import gov.va.med.fw.security.SecurityContext;
import gov.va.med.fw.security.SecurityContextHelper;
import gov.va.med.fw.security.UserPrincipal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Action that executes methods using the spring-struts LookupDispatchAction.<p>
 * Provides security convenience methods. </p>
 *
 */
public abstract class SecurityAction extends ServiceBrokerAction
{
  protected SecurityAction()
  {
    super();
  }

  /**
   * Sets the end user's SecurityContext into the sandbox.
   *
   * @param request - the HttpServletRequest
   * @param secCon - the SecuriyContext
   */
  protected void setSecurityContext(HttpServletRequest request, SecurityContext secCon)
  {
    putSandboxEntry(request,
                    "SecurityContext",
                    secCon);
  }

  /**
   * Returns the end user's SecurityContext from the sandbox.
   *
   * @param request - the HttpServletRequest
   * @return SecuriyContext the SecurityContext
   */
  protected SecurityContext getSecurityContext(HttpServletRequest request)
  {
    return (SecurityContext) this.getSandboxEntry(request,
                                                  "SecurityContext");
  }

  /**
   * Are all the provided permissions granted.
   * @param permissions - to check
   * @return true - all permissions are granted<br/>
   *         false - otherwise
   */
  public boolean isAllPermissionsGranted(List permissions)
  {
    List loPermissions = new ArrayList(permissions);
    List grantedPermissions = this.getGrantedPermissions();
    loPermissions.removeAll(grantedPermissions);
    return loPermissions.size() <= 0;
  }

  /**
   * Is any of the provided permissions granted?
   *
   * @param permissions - to check
   * @return true - any permission is granted<br/>
   *         false - otherwise
   */
  public boolean isAnyPermissionGranted(List permissions)
  {
    List grantedPermissions = this.getGrantedPermissions();
    grantedPermissions.retainAll(permissions);
    return grantedPermissions.size() > 0;
  }

  /**
   * Is this the provided permission granted?
   *
   * @param permission - to check
   * @return true - this permission is granted<br/>
   *         false - otherwise
   */
  public boolean isPermissionGranted(String permission)
  {
    List loPermissions = new ArrayList();
    loPermissions.add(permission);
    return this.isAnyPermissionGranted(loPermissions);
  }

  /**
   * Is any of these permissions granted?
   *
   * @param permissions - for which to check
   * @return true - any of these permissions are granted<br/>
   *         false - otherwise
   */
  public boolean isAnyPermissionGranted(String[] permissions)
  {
    List loPermissions = new ArrayList(permissions.length);
    for (int i=0; i < permissions.length; i++)
    {
      loPermissions.add(permissions[i]);
    }
    return this.isAnyPermissionGranted(loPermissions);
  }

  /**
   * Is none of the provided permissions granted.
   * @param permissions - to check
   * @return true - no permissions are granted<br/>
   *         false - otherwise
   */
  public boolean isAllPermissionsNotGranted(List permissions)
  {
    List grantedPermissions = this.getGrantedPermissions();
    grantedPermissions.retainAll(permissions);
    return grantedPermissions.size() <= 0;
  }


  /**
  * Returns a List of permissions for which the end user has been authorized
  *
  * @return a List of permissions
  */
  protected List getGrantedPermissions()
  {
    return this.getPermissionsfromAuthorities(this.getAllGrantedAuthorities());
  }

  /**
  * Converts a List of GrantedAuthority objects into a List of String permissions
  *
  * @param authorities a List of GrantedAuthority objects
  * @return a List of String permissions representing the authorities
  */
  protected List getPermissionsfromAuthorities(List authorities)
  {
    List permissions = new ArrayList();
    Iterator authIter = authorities.iterator();
    while (authIter.hasNext()) {
      GrantedAuthority authority = (GrantedAuthority)authIter.next();
      permissions.add(authority.getAuthority());
    }
    return permissions;
   }

   /**
    * Returns the authorities granted to the current authentication.
    * @return - the granted authorities, or an empty list if there are none
    */
   protected List getAllGrantedAuthorities()
   {
     org.springframework.security.core.context.SecurityContext ctx = SecurityContextHolder.getContext();
     if (null == ctx) return java.util.Collections.EMPTY_LIST;
     Authentication auth = ctx.getAuthentication();
     if (null == auth) return java.util.Collections.EMPTY_LIST;
     if ((null != auth.getAuthorities()) && (auth.getAuthorities().size() >= 1))
     {
       return new ArrayList(auth.getAuthorities());
     }
     else
     {
       return java.util.Collections.EMPTY_LIST;
     }
   }

   /**
    * Get the logged-in user from the SecurityContext
    * @return UserPrincipal - the logged-in user, or null if there is no SecurityContext
    */
   protected UserPrincipal getLoggedInUser(){
       SecurityContext secCon = SecurityContextHelper.getSecurityContext();
       return secCon!=null?secCon.getUserPrincipal():null;
   }

}

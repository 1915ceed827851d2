/*
 * Tests that SecurityAction's permission checks read the authorities of the authentication held in
 * Spring Security's thread-bound context, and that getLoggedInUser returns that authentication's
 * principal. Each test either fills that context or leaves it empty. The After method clears it so
 * that one test's login cannot carry over to the next test on the same thread.
 */
package gov.va.med.fw.ui.struts;

import static org.junit.Assert.*;

import gov.va.med.fw.model.UserPrincipalImpl;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityActionTest {
	private final AccountAction action = new AccountAction(null);

	@After
	public void clear() {
		SecurityContextHolder.clearContext();
	}

	@Test
	public void permissionsComeFromTheAuthenticationsAuthorities() {
		UserPrincipalImpl user = new UserPrincipalImpl("alice");
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
				user, "pw", AuthorityUtils.createAuthorityList("READ", "WRITE")));
		// READ is held and DELETE is not, so the any check passes while both the all-granted and
		// the all-not-granted checks fail.
		List readDelete = Arrays.asList(new String[] {"READ", "DELETE"});
		assertTrue(action.isPermissionGranted("READ"));
		assertFalse(action.isPermissionGranted("DELETE"));
		assertTrue(action.isAnyPermissionGranted(readDelete));
		assertTrue(action.isAnyPermissionGranted(new String[] {"DELETE", "WRITE"}));
		assertFalse(action.isAnyPermissionGranted(new String[] {"DELETE"}));
		assertTrue(action.isAllPermissionsGranted(Arrays.asList(new String[] {"WRITE", "READ"})));
		assertFalse(action.isAllPermissionsGranted(readDelete));
		assertTrue(action.isAllPermissionsNotGranted(Arrays.asList(new String[] {"DELETE"})));
		assertFalse(action.isAllPermissionsNotGranted(readDelete));
		assertSame(user, action.getLoggedInUser());
	}

	@Test
	public void withoutAuthenticationNothingIsGranted() {
		assertFalse(action.isPermissionGranted("READ"));
		assertFalse(action.isAnyPermissionGranted(new String[] {"READ"}));
		assertFalse(action.isAllPermissionsGranted(Arrays.asList(new String[] {"READ"})));
		// Without an authentication every name counts as not granted, so the all-not-granted check
		// holds.
		assertTrue(action.isAllPermissionsNotGranted(Arrays.asList(new String[] {"READ"})));
		assertNull(action.getLoggedInUser());
	}
}

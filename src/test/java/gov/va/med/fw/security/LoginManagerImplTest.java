/*
 * Tests LoginManagerImpl wired to a Spring Security ProviderManager that holds an anonymous
 * provider and a DAO provider over one in-memory user, bob, with password "pw" and two roles. The
 * manager helper can also configure an anonymous key and an anonymous attribute that grants
 * ROLE_BATCH, and it ends with afterPropertiesSet. Each test then checks the authentication on the
 * thread's SecurityContextHolder. The @After method clears that holder so no test sees another's
 * login. The tests cover password login and its failure, anonymous login, logout with and without
 * an HTTP session, configuration checks, and SecurityContextHelper's view of the logged-in user.
 */
package gov.va.med.fw.security;

import static org.junit.Assert.*;

import gov.va.med.fw.model.RolePrincipalImpl;
import gov.va.med.fw.model.UserPrincipalImpl;

import java.util.Arrays;

import javax.security.auth.login.LoginException;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.AnonymousAuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.memory.UserAttribute;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

public class LoginManagerImplTest {

	private LoginManagerImpl manager(boolean anonymous) throws Exception {
		// The success token is replaced with the project's AuthenticationToken, carrying the user
		// name, the submitted credentials and the user's authorities, so tests can check its type
		// in the context.
		DaoAuthenticationProvider dao = new DaoAuthenticationProvider() {
			protected Authentication createSuccessAuthentication(Object p, Authentication a, UserDetails u) {
				return new AuthenticationToken(u.getUsername(), a.getCredentials(), u.getAuthorities());
			}
		};
		dao.setUserDetailsService(new InMemoryUserDetailsManager(Arrays.asList((UserDetails) new User(
				"bob", "pw", AuthorityUtils.createAuthorityList("ROLE_USER", "ROLE_ADMIN")))));
		LoginManagerImpl m = new LoginManagerImpl();
		// The anonymous provider accepts only tokens built with the key "anonKey", so the same key
		// is given to setAnonymousKey below.
		m.setAuthenticationManager(new ProviderManager(Arrays.asList(
				new AnonymousAuthenticationProvider("anonKey"), dao)));
		m.setContext(SecurityContextImpl.class);
		if (anonymous) {
			UserAttribute attr = new UserAttribute();
			attr.setPassword("anonymousUser");
			attr.addAuthority(new SimpleGrantedAuthority("ROLE_BATCH"));
			m.setAnonymousKey("anonKey");
			m.setAnonymousUserAttribute(attr);
		}
		m.afterPropertiesSet();
		return m;
	}

	private static UserCredentials cred(String id, String pw) {
		UserCredentials c = new UserCredentials();
		c.setUserID(id);
		c.setPassword(pw);
		return c;
	}

	private static Authentication current() {
		return SecurityContextHolder.getContext().getAuthentication();
	}

	@After
	public void clear() {
		SecurityContextHolder.clearContext();
	}

	@Test
	public void loginPutsAuthenticationInContext() throws Exception {
		LoginManagerImpl m = manager(false);
		m.login(cred("bob", "pw"));
		assertTrue(current() instanceof AuthenticationToken);
		assertEquals("bob", current().getName());
		assertTrue(current().isAuthenticated());
		SecurityContext sc = SecurityContextHelper.getSecurityContext();
		assertEquals("bob", sc.getUserName());
		// ROLE_ADMIN comes first although the user was built with ROLE_USER first, so the roles
		// are expected in sorted order.
		assertEquals(Arrays.asList("ROLE_ADMIN", "ROLE_USER"), Arrays.asList(sc.getRolesAsStrings()));
		assertTrue(sc.isUserInRole("ROLE_ADMIN"));
		try {
			m.login(cred("bob", "wrong"));
			fail();
		} catch (LoginException e) {
			// A failed login leaves no authentication on the thread, even right after a successful
			// one.
			assertNull(current());
		}
	}

	@Test
	public void anonymousLoginAndLogout() throws Exception {
		LoginManagerImpl m = manager(true);
		// A null password with the credentials marked verified takes the anonymous path, which
		// keeps the logical id and grants only the anonymous attribute's role.
		UserCredentials c = cred("bob", null);
		c.setVerified(true);
		c.setLogicalID("audit");
		m.login(c);
		UserPrincipalImpl p = (UserPrincipalImpl) current().getPrincipal();
		assertTrue(p.getUserCredentials().isAnonymous());
		assertEquals("audit", p.getUserCredentials().getLogicalID());
		assertEquals("ROLE_BATCH", ((RolePrincipalImpl) p.getUserRoles().iterator().next()).getName());
		m.logout();
		assertNull(current());
		m.loginAnonymous("job1");
		assertEquals("job1", ((UserPrincipal) current().getPrincipal()).getUserCredentials().getLogicalID());
		MockHttpServletRequest req = new MockHttpServletRequest();
		// The context is stored in the session under Spring's key, so logout with the request must
		// remove it as well as clear the thread.
		req.getSession().setAttribute("SPRING_SECURITY_CONTEXT", SecurityContextHolder.getContext());
		m.logout(req);
		assertNull(current());
		assertNull(req.getSession().getAttribute("SPRING_SECURITY_CONTEXT"));
	}

	@Test
	public void configurationChecks() throws Exception {
		try {
			// Anonymous login needs the anonymous key and attribute, so a manager built without
			// them raises IllegalArgumentException.
			manager(false).loginAnonymous("x");
			fail();
		} catch (IllegalArgumentException e) {
		}
		LoginManagerImpl m = new LoginManagerImpl();
		// The first pass fails with nothing set; the second pass still expects failure with a
		// valid authentication manager but String as the context class.
		for (int i = 0; i < 2; i++) {
			try {
				m.afterPropertiesSet();
				fail();
			} catch (IllegalArgumentException e) {
			}
			m.setAuthenticationManager(manager(false).getAuthenticationManager());
			m.setContext(String.class);
		}
	}

	@Test
	public void securityContextHelper() throws Exception {
		LoginManagerImpl m = manager(true);
		// Before any login the helper returns null instead of an empty context.
		assertNull(SecurityContextHelper.getSecurityContext());
		UserCredentials c = new UserCredentials();
		c.setAnonymous(true);
		// The logical id is 34 characters, but the user name is expected to be its first 30, that
		// is three copies of "0123456789".
		c.setLogicalID("0123456789012345678901234567890123");
		SecurityContextHelper.initSecurityContextOnThread(m, c);
		SecurityContext sc = SecurityContextHelper.getSecurityContext();
		assertEquals("012345678901234567890123456789", sc.getUserName());
		assertEquals(Arrays.asList("ROLE_BATCH"), Arrays.asList(sc.getRolesAsStrings()));
		assertTrue(sc.isUserInRole("ROLE_BATCH"));
		assertFalse(sc.isUserInRole("ROLE_USER"));
		// Initialising again with password credentials replaces the anonymous login with bob.
		SecurityContextHelper.initSecurityContextOnThread(m, cred("bob", "pw"));
		assertEquals("bob", SecurityContextHelper.getSecurityContext().getUserName());
		m.login(new MockHttpServletRequest(), cred("bob", "pw"));
		// Only the login that receives a request is expected to attach web authentication details.
		assertNotNull(SecurityContextHelper.getSecurityContext().getWebAuthenticationDetails());
	}
}

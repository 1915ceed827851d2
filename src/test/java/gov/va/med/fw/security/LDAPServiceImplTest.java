/*
 * Runs LDAPServiceImpl against an UnboundID in-memory directory that listens on a free loopback
 * port. The class setup builds the directory once with a base domain entry, three users who share
 * the password "pw", and an entry whose id and names contain '#' and ','. It then records the
 * directory's url, which every test's service instance targets. An interceptor rewrites simple
 * binds so that "id@domain" names reach the matching cn entry and empty passwords become anonymous
 * binds. The tests cover authentication with server failover and its reordering of the server
 * list, lookup by id or principal name, and lookup by given name, surname and initials.
 */
package gov.va.med.fw.security;

import static org.junit.Assert.*;

import gov.va.med.fw.service.MultipleRecordsFoundException;
import gov.va.med.fw.service.ServiceException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

public class LDAPServiceImplTest {
	private static final String BASE = "dc=corp,dc=example";
	private static InMemoryDirectoryServer ds;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checking, so entries can use objectClass user and
		// attributes such as userPrincipalName and sAMAccountName.
		cfg.setSchema(null);
		// The service logs in with these admin credentials, which service() sets on every
		// instance.
		cfg.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 lets the system pick a free port; the real port is read with getListenPort once
		// listening starts.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getByName("127.0.0.1"), 0, null));
		// binds by userPrincipalName, as a domain controller allows; a name with an empty password is
		// an unauthenticated bind, which it lets through as anonymous
		cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest r) {
				String dn = r.getRequest().getBindDN();
				if (r.getRequest().getPassword().getValue().length == 0) r.setRequest(new SimpleBindRequest());
				else if (dn.indexOf('@') > 0) r.setRequest(new SimpleBindRequest("cn="
						+ dn.substring(0, dn.indexOf('@')) + "," + BASE, r.getRequest().getPassword().getValue()));
			}
		});
		ds = new InMemoryDirectoryServer(cfg);
		ds.add("dn: " + BASE, "objectClass: domain", "dc: corp");
		user("mary", "Mary Ann", "Smith", "A");
		user("john", "John", "Doe", "Q");
		user("jane", "Jane", "Doe", "B");
		// This entry has no password and no initials, and its id and names hold '#' and ',', which
		// the id and name lookups below must match as plain text.
		ds.add("dn: cn=ops," + BASE, "objectClass: user", "userPrincipalName: #ops@corp.example",
				"sAMAccountName: #ops", "givenName: Account #2", "sn: Doe, Jr.");
		ds.startListening();
		url = "ldap://127.0.0.1:" + ds.getListenPort();
	}

	private static void user(String id, String first, String last, String initials) throws Exception {
		ds.add("dn: cn=" + id + "," + BASE, "objectClass: user", "userPassword: pw",
				"userPrincipalName: " + id + "@corp.example", "sAMAccountName: " + id,
				"givenName: " + first, "sn: " + last, "initials: " + initials);
	}

	@AfterClass
	public static void stop() {
		// Passing true also closes connections that clients still hold open.
		ds.shutDown(true);
	}

	/**
	 * The servers keep the order given, so the first one is tried first.
	 */
	private LDAPServiceImpl service(String... servers) {
		LDAPServiceImpl s = new LDAPServiceImpl();
		s.setDomainContext(BASE);
		s.setAdminUserId("cn=admin");
		s.setAdminPassword("secret");
		List list = new ArrayList();
		for (String server : servers) list.add(server);
		s.setLdapServers(list);
		return s;
	}

	@Test
	public void authenticateFailsOverToLiveServer() throws Exception {
		// Binding to port 0 and closing the socket at once yields a loopback port with nothing
		// listening, so the first server refuses connections.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String dead = "ldap://127.0.0.1:" + closed.getLocalPort();
		closed.close();
		LDAPServiceImpl s = service(dead, url);
		assertEquals("mary", s.authenticate("mary@corp.example", "pw").getName());
		// After the dead server fails and the live one succeeds, the live url moves to the front
		// and the dead one drops to second.
		assertEquals(url, s.getLdapServers().get(0));
		assertEquals(dead, s.getLdapServers().get(1));
		// an empty password would bind anonymously
		String[] refused = { "wrong", "" };
		// Each refused password must raise ServiceException; fail reports which password was
		// wrongly accepted.
		for (int i = 0; i < refused.length; i++) {
			try {
				s.authenticate("mary@corp.example", refused[i]);
				fail(refused[i]);
			} catch (ServiceException e) {
			}
		}
	}

	@Test
	public void getUserInfoById() throws Exception {
		LDAPServiceImpl s = service(url);
		assertEquals("john", s.getUserInfo("john").getName());
		assertEquals("jane", s.getUserInfo("jane@corp.example").getName());
		// An unknown id gives null rather than an exception.
		assertNull(s.getUserInfo("nobody"));
		assertEquals("#ops", s.getUserInfo("#ops").getName());
	}

	@Test
	public void getUserInfoByNames() throws Exception {
		LDAPServiceImpl s = service(url);
		assertEquals("mary", s.getUserInfo("Mary Ann", "Smith", null).getName());
		assertEquals("john", s.getUserInfo(null, "Doe", "Q").getName());
		// The given name must match whole: "Mary" finds nothing although "Mary Ann" finds mary.
		assertNull(s.getUserInfo("Mary", "Smith", null));
		assertEquals("#ops", s.getUserInfo("Account #2", "Doe, Jr.", null).getName());
		try {
			// With only the surname "Doe", both john and jane match, while "Doe, Jr." does not, so
			// the lookup raises MultipleRecordsFoundException; adding initials "Q" narrows it to
			// john.
			s.getUserInfo(null, "Doe", null);
			fail();
		} catch (MultipleRecordsFoundException e) {
		}
	}
}

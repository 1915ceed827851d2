/*
 * Tests how execute picks the method to run. When the request has a parameter named by the
 * mapping's parameter, its value names the method; otherwise the mapping parameter itself is the
 * method name. With a key-method map, the request value is a message label that is traced back to
 * a key and then to a method. It also tests the sandbox, a map kept in the session under
 * "AppData".
 */
package gov.va.med.fw.ui.struts;

import static org.junit.Assert.*;

import gov.va.med.fw.security.SecurityContext;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.MessageResourcesConfig;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.apache.struts.util.MessageResources;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class ServiceBrokerActionTest {
	/**
	 * A new request is made for each test, and its parameters and session persist across every run
	 * call within that test.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest();

	/**
	 * Builds a new mapping with path "/account" and the given parameter and passes no form.
	 */
	private ActionForward run(AccountAction action, String parameter) throws Exception {
		ActionMapping mapping = new ActionMapping();
		mapping.setPath("/account");
		mapping.setParameter(parameter);
		return action.execute(mapping, null, request, new MockHttpServletResponse());
	}

	@Test
	public void dispatchesToTheRequestParameterElseTheMappingParameter() throws Exception {
		request.addParameter("method", "list");
		assertEquals("/list.jsp", run(new AccountAction(null), "method").getPath());
		// The request has no "save" parameter, so the mapping parameter "save" is itself taken as
		// the method name.
		assertEquals("/save.jsp", run(new AccountAction(null), "save").getPath());
	}

	@Test
	public void rejectsAMappingWithoutParameterAndExecuteOrPerform() throws Exception {
		// A missing parameter, "execute" and "perform" must each make execute throw a
		// ServletException.
		String[] parameters = {null, "execute", "perform"};
		for (int i = 0; i < parameters.length; i++) {
			try {
				run(new AccountAction(null), parameters[i]);
				fail(parameters[i]);
			} catch (ServletException expected) {
			}
		}
	}

	@Test
	public void keyMethodMapDispatchesThroughTheLabelLookup() throws Exception {
		// This setup puts a root web application context and message resources into the servlet
		// context and a module config on the request, so that labels can be looked up.
		final MockServletContext context = new MockServletContext();
		StaticWebApplicationContext wac = new StaticWebApplicationContext();
		wac.setServletContext(context);
		wac.refresh();
		context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
		context.setAttribute(Globals.MESSAGES_KEY, new MessageResources(null, null) {
			public String getMessage(Locale locale, String key) {
				// Only the key "button.save" has a message, the label "Save"; every other key
				// yields null.
				return "button.save".equals(key) ? "Save" : null;
			}
		});
		ModuleConfigImpl module = new ModuleConfigImpl("");
		module.addMessageResourcesConfig(new MessageResourcesConfig());
		request.setAttribute(Globals.MODULE_KEY, module);
		AccountAction action = new AccountAction(Collections.singletonMap("button.save", "save"));
		action.setServlet(new ActionServlet() {
			public ServletContext getServletContext() {
				return context;
			}
		});
		// The request carries the label "Save" rather than a method name; the save page is reached
		// only by mapping "Save" back to key "button.save" and that key to "save".
		request.addParameter("method", "Save");
		assertEquals("/save.jsp", run(action, "method").getPath());
	}

	@Test
	public void sandboxKeepsEntriesInTheSessionAppData() {
		AccountAction action = new AccountAction(null);
		action.putSandboxEntry(request, "k", "v");
		// A null value leaves no entry, so AppData must hold only k=v.
		action.putSandboxEntry(request, "n", null);
		Map appData = (Map) request.getSession().getAttribute("AppData");
		assertEquals(Collections.singletonMap("k", "v"), appData);
		MockHttpServletRequest next = new MockHttpServletRequest();
		// next shares only the session, so finding "v" through it shows that entries live in the
		// session, not in the request.
		next.setSession(request.getSession());
		assertEquals("v", action.getSandboxEntry(next, "k"));
		assertEquals("v", action.removeSandboxEntry(next, "k"));
		assertNull(action.getSandboxEntry(request, "k"));
		action.updateSandbox(request, Collections.singletonMap("a", "b"));
		assertEquals("b", appData.get("a"));
		action.cleanSandbox(request);
		assertTrue(appData.isEmpty());
		action.putSandboxEntry(request, "k", "v");
		// Passing null to updateSandbox empties the sandbox here, just as cleanSandbox did.
		action.updateSandbox(request, null);
		assertTrue(appData.isEmpty());

		// The security context is kept in AppData under the key "SecurityContext", so any request
		// on the same session reaches it.
		SecurityContext secCon = new SecurityContext(null, null, null);
		action.setSecurityContext(request, secCon);
		assertSame(secCon, appData.get("SecurityContext"));
		assertSame(secCon, action.getSecurityContext(next));
	}
}

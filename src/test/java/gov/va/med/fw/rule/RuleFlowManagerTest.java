/*
 * Tests RuleFlowManager, which maps flow names to rule files, caches each parsed file under its
 * flow name, and fires a flow with one RuleParameter or a RuleParameters set. The helpers build
 * states marked as executed. After a run the tests expect those states cleared and out of session,
 * and a result map keyed by input and state names. Other tests publish RuleEvents through a Spring
 * context and check that failures reach processException with the event source. They also check
 * that unreadable or blank files, missing handlers or states and incomplete configuration raise
 * the expected exceptions.
 */
package gov.va.med.fw.rule;

import static org.junit.Assert.*;

import gov.va.med.fw.cache.CacheManagerImpl;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.context.support.StaticApplicationContext;

public class RuleFlowManagerTest {

	/**
	 * One cache shared by the manager and the assertions, so tests can see which parsed rulesets
	 * were stored under their flow names.
	 */
	private CacheManagerImpl cache = new CacheManagerImpl();

	/**
	 * A valid file, a file with no rule text and a path that does not exist, used for success,
	 * parse failure and read failure.
	 */
	private static Map flows() {
		Map m = new HashMap();
		m.put("ok", "rule/ok.irl");
		m.put("blank", "rule/blank.irl");
		m.put("missing", "rule/none.irl");
		return m;
	}

	private RuleFlowManager manager(Map flows, CacheManagerImpl c) throws Exception {
		RuleFlowManager m = new RuleFlowManager();
		m.setRulesets(flows);
		m.setRuleSetsCache(c);
		m.afterPropertiesSet();
		return m;
	}

	private static RuleState state(String name) {
		RuleState s = new RuleState();
		s.setName(name);
		// Starts as executed so the tests can show that a run clears the flag.
		s.setRuleExecuted(true);
		return s;
	}

	private static RuleParameter param(String name) {
		RuleParameter p = new RuleParameter();
		p.setInputName(name);
		p.setState(state(name + "State"));
		p.setExceptionHandler(new RuleExceptionHandler());
		return p;
	}

	private static RuleParameters params() {
		RuleParameters ps = new RuleParameters();
		ps.getRuleParameters().put("a", param("a"));
		ps.getRuleParameters().put("b", param("b"));
		ps.setState(state("st"));
		ps.setExceptionHandler(new RuleExceptionHandler());
		return ps;
	}

	@Test
	public void firesFlowWithOneParameterParsingItsFileOnce() throws Exception {
		RuleFlowManager m = manager(flows(), cache);
		RuleParameter p = param("in");
		// Two entries come back: the parameter under its input name in, and its state under
		// inState.
		Map out = (Map) m.fireRule("ok", p);
		assertEquals(2, out.size());
		assertSame(p, out.get("in"));
		assertSame(p.getState(), out.get("inState"));
		assertFalse(p.getState().isRuleExecuted() || p.getState().isInSession());
		Object ruleset = cache.getItem("ok");
		assertNotNull(ruleset);
		// the debugger of the stand-in cannot connect: the rules run without it
		p.setDebugEnabled(true);
		assertSame(p, ((Map) m.fireRule("ok", p)).get("in"));
		// The second run finds the same ruleset object in the cache, so the file was parsed only
		// once.
		assertSame(ruleset, cache.getItem("ok"));
	}

	@Test
	public void firesFlowWithParameters() throws Exception {
		RuleParameters ps = params();
		Map out = (Map) manager(flows(), cache).fireRule("ok", ps);
		// With a parameter set the keys are each input name plus the set's own state name, st.
		assertEquals(new HashSet(Arrays.asList(new String[] { "a", "b", "st" })), out.keySet());
		assertSame(ps.getRuleParameters().get("b"), out.get("b"));
		assertFalse(ps.getState().isRuleExecuted() || ps.getState().isInSession());
		assertFalse(((RuleParameter) out.get("a")).getState().isInSession());
		assertFalse(((RuleParameter) out.get("b")).getState().isInSession());
	}

	@Test
	public void parameterSetWithMissingStates() throws Exception {
		RuleFlowManager m = manager(flows(), cache);
		RuleParameters ps = params();
		((RuleParameter) ps.getRuleParameters().get("a")).setState(null);
		// A member with a null state is tolerated and the result still has three entries, but a
		// set without its own state is a configuration error tagged with the flow name.
		assertEquals(3, ((Map) m.fireRule("ok", ps)).size());
		assertFalse(ps.getState().isInSession());
		ps.setState(null);
		try {
			m.fireRule("ok", ps);
			fail();
		} catch (RuleException e) {
			assertEquals(RuleConfigurationException.class, e.getClass());
			assertEquals("ok", e.getRuleflow());
		}
	}

	@Test
	public void ruleEventInSpringContextFiresFlow() throws Exception {
		StaticApplicationContext ctx = new StaticApplicationContext();
		MutablePropertyValues pv = new MutablePropertyValues();
		// The context injects the flow map and a reference to the cache bean, so it builds and
		// initialises the manager as the manager helper does.
		pv.add("rulesets", flows());
		pv.add("ruleSetsCache", new RuntimeBeanReference("cache"));
		ctx.registerSingleton("cache", CacheManagerImpl.class);
		ctx.registerSingleton("ruleFlowManager", Recording.class, pv);
		ctx.refresh();
		try {
			RuleParameter p = param("in");
			RuleParameters ps = params();
			// The assertions right after publishing need the flow to have run already, and
			// afterwards both exception handlers carry the flow name.
			ctx.publishEvent(new RuleEvent(this, "ok", p));
			ctx.publishEvent(new RuleEvent(this, "ok", ps));
			assertEquals("ok", p.getExceptionHandler().getRuleFlowName());
			assertEquals("ok", ps.getExceptionHandler().getRuleFlowName());
			Recording r = (Recording) ctx.getBean("ruleFlowManager");
			assertNull(r.failure);
			// The missing file does not escape publishEvent; the Recording subclass captures it
			// with the event source.
			ctx.publishEvent(new RuleEvent(this, "missing", p));
			assertTrue(r.failure instanceof RuleConfigurationException);
			assertSame(this, r.source);
		} finally {
			ctx.close();
		}
	}

	/**
	 * Keeps the base handling and records the last exception and its source for the event test.
	 */
	public static class Recording extends RuleFlowManager {
		Exception failure;
		Object source;

		protected void processException(Exception e, Object src) {
			super.processException(e, src);
			failure = e;
			source = src;
		}
	}

	@Test
	public void errorPaths() throws Exception {
		RuleFlowManager m = manager(flows(), cache);
		RuleParameter p = param("in");
		try {
			// An unreadable path fails with the IOException as cause.
			m.fireRule("missing", p);
			fail();
		} catch (RuleConfigurationException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		try {
			m.fireRule("blank", p);
			fail();
		} catch (RuleConfigurationException e) {
			assertTrue(e.getMessage().contains("no rule text"));
		}
		// A failed parse leaves nothing in the cache under the flow name.
		assertNull(cache.getItem("blank"));
		// Without an exception handler the run is a configuration error, and the state still ends
		// up out of session.
		p.setExceptionHandler(null);
		assertConfigurationError(m, p);
		assertFalse(p.getState().isInSession());
		p.setExceptionHandler(new RuleExceptionHandler());
		p.setState(null);
		assertConfigurationError(m, p);

		// A null or empty flow map and a null cache each make afterPropertiesSet reject the
		// manager.
		Object[][] bad = { { null, cache }, { new HashMap(), cache }, { flows(), null } };
		for (int i = 0; i < bad.length; i++) {
			try {
				manager((Map) bad[i][0], (CacheManagerImpl) bad[i][1]);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	private void assertConfigurationError(RuleFlowManager m, RuleParameter p) {
		try {
			m.fireRule("ok", p);
			fail();
		} catch (RuleException e) {
			assertEquals(RuleConfigurationException.class, e.getClass());
			assertEquals("ok", e.getRuleflow());
			// The exception carries the flow name and the parameters it was fired with, the first
			// being p.
			assertSame(p, e.getRuleParameters()[0]);
		}
	}
}

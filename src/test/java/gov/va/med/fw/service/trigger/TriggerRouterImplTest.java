/*
 * Tests that the trigger router hands each event to the service registered under the event's
 * destination type and falls back to a default service when none is registered. It also checks
 * that the router drains a TriggerAware's events. Ev acts as both event and identity, so a
 * recorded payload is the event itself, but only after the router has called preTriggerInit. Rec
 * records payloads in the order it receives them.
 */
package gov.va.med.fw.service.trigger;

import static org.junit.Assert.*;

import gov.va.med.fw.service.ServiceException;
import gov.va.med.fw.util.InvalidConfigurationException;

import java.util.*;

import org.junit.Test;

public class TriggerRouterImplTest {

	/** An event that is its own identity; its payload is itself only once preTriggerInit ran. */
	public static class Ev implements TriggerEvent, TriggerIdentity {
		private final Object type;
		private boolean init;
		public Ev(Object type) { this.type = type; }
		public TriggerIdentity getTriggerIdentity() { return this; }
		public Object getDestinationType() { return type; }
		public void preTriggerInit() { init = true; }
		/**
		 * Returning null before init means a router that skips preTriggerInit would put nulls in
		 * got and fail the list assertions.
		 */
		public Object getPayload() { return init ? this : null; }
	}

	/** Records the payloads it is triggered with; fails when told to. */
	public static class Rec implements TriggerableService {
		public final List got = new ArrayList();
		public boolean fail;
		public void trigger(TriggerEvent e) throws ServiceException {
			if (fail) throw new ServiceException("refused");
			got.add(e.getPayload());
		}
	}

	@Test
	public void routesByDestinationTypeOrDefault() throws Exception {
		Rec a = new Rec(), def = new Rec();
		TriggerRouterImpl r = new TriggerRouterImpl();
		r.setTriggerableServices(Collections.singletonMap("A", a));
		Ev ea = new Ev("A"), eb = new Ev("B");
		try {
			// No default service is set yet and no service is registered under "B", so routing
			// must fail.
			r.processTriggerEvent(eb);
			fail();
		} catch (InvalidConfigurationException expected) {}
		r.setDefaultTriggerableService(def);
		assertTrue(r.processTriggerEvent(ea));
		assertTrue(r.processTriggerEvent(eb));
		assertEquals(Arrays.asList(ea), a.got);
		assertEquals(Arrays.asList(eb), def.got);

		// Ev does not override equals, so the HashSet keeps both "A" events; together with ea,
		// service a should end up with three payloads.
		final Set events = new HashSet(Arrays.asList(new Ev("A"), new Ev("A")));
		TriggerAware aware = new TriggerAware() {
			public Set getTriggerEvents() { return events; }
			public void clearTriggerEvents() { events.clear(); }
		};
		assertTrue(r.processTriggerAware(aware));
		assertEquals(3, a.got.size());
		// Only the router could have emptied this set, through clearTriggerEvents, after
		// processing the events.
		assertTrue(events.isEmpty());
		// A null TriggerAware yields false rather than an exception.
		assertFalse(r.processTriggerAware(null));
	}

	@Test(expected = InvalidConfigurationException.class)
	public void afterPropertiesSetRequiresTheMap() {
		// No services map was set, so the check must reject the router.
		new TriggerRouterImpl().afterPropertiesSet();
	}
}

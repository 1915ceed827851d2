package gov.va.med.fw.service.trigger;

import java.util.Set;

/**
 * An object that collects TriggerEvents to be routed.
 */
public interface TriggerAware {

	/**
	 * @return the collected TriggerEvents, may be null
	 */
	Set getTriggerEvents();

	/**
	 * Forgets the collected TriggerEvents.
	 */
	void clearTriggerEvents();
}

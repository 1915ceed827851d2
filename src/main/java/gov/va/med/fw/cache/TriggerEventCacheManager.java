package gov.va.med.fw.cache;

import java.util.Set;

/**
 * Holds the TriggerEvents of the current thread until its transaction ends.
 *
 * @see gov.va.med.fw.service.trigger.TriggerEvent
 */
public interface TriggerEventCacheManager {

	/**
	 * @return true if the current thread holds TriggerEvents
	 */
	boolean hasTriggerEvents();

	/**
	 * Adds TriggerEvents to those the current thread holds.
	 *
	 * @param triggerEvents the TriggerEvents
	 */
	void storeTriggerEvents(Set triggerEvents);

	/**
	 * Removes the TriggerEvents of the current thread.
	 *
	 * @return the removed TriggerEvents, or null if there were none
	 */
	Set removeTriggerEvents();
}

package gov.va.med.fw.service.trigger;

import java.io.Serializable;

/**
 * An event routed by a TriggerRouter to the TriggerableService of its destination.
 */
public interface TriggerEvent extends Serializable {

	/**
	 * @return the identity whose destination type selects the TriggerableService
	 */
	TriggerIdentity getTriggerIdentity();

	/**
	 * Initialises the event just before its TriggerableService is triggered.
	 */
	void preTriggerInit();

	/**
	 * @return the data the event carries
	 */
	Object getPayload();
}

package gov.va.med.fw.service.trigger;

import java.io.Serializable;

/**
 * Identifies where a TriggerEvent is routed.
 */
public interface TriggerIdentity extends Serializable {

	/**
	 * @return the key of the TriggerableService the event is routed to
	 */
	Object getDestinationType();
}

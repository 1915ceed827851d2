package gov.va.med.fw.service.trigger;

import gov.va.med.fw.service.ServiceException;

/**
 * A service that acts on the TriggerEvents routed to it.
 */
public interface TriggerableService {

	/**
	 * @param triggerEvent the routed event
	 * @throws ServiceException if the event cannot be handled
	 */
	void trigger(TriggerEvent triggerEvent) throws ServiceException;
}

package gov.va.med.fw.service.trigger;

import gov.va.med.fw.service.ServiceException;

/**
 * Routes TriggerAware and TriggerEvent to destinations based on TriggerIdentity.
 * 
 * @see gov.va.med.fw.service.trigger.TriggerIdentity
 * @see gov.va.med.fw.service.trigger.TriggerAware
 * @see org.springframework.transaction.support.TransactionSynchronizationManager
 *
 */
public interface TriggerRouter {
	/**
	 * Routes the events of the TriggerAware and clears them. Since the TriggerAware object
	 * itself is a mutable state for a "business object", then the object state will be cleaned
	 * up once the TriggerEvents are processed.
	 * Does not attempt to catch RuntimeExceptions, these must be handled by business classes.
	 * @param triggerAware 
	 * @return true if all events were routed
	 * @throws ServiceException 
	 */
	boolean processTriggerAware(TriggerAware triggerAware) throws ServiceException;
	/**
	 * Routes one TriggerEvent right away, not at transaction end. Returns true if it was routed.
	 */
	boolean processTriggerEvent(TriggerEvent triggerEvent) throws ServiceException;
	/**
	 * Triggerable event will be stored in some form of cache which is configured
	 * to handle XA or single-resource-local transactions. The event will be removed
	 * from the cache when the transaction(s) it participants in either is completed 
	 * or rolled back.
	 * 
	 * @param triggerEvent
	 */
	void triggerEventAfterTransactionCommits(TriggerEvent triggerEvent) throws ServiceException;
}

/*
 * Routes TriggerEvents to the TriggerableService mapped to their destination type, either at once
 * or by parking them in a cache until the transaction ends. processTriggerAware feeds each event
 * of a TriggerAware through processTriggerEvent, which picks the service with
 * getTriggerableService and calls preTriggerInit before trigger.
 * triggerEventAfterTransactionCommits routes nothing itself; it only stores the event in the
 * TriggerEventCacheManager for later routing.
 */
package gov.va.med.fw.service.trigger;

import gov.va.med.fw.cache.TriggerEventCacheManager;
import gov.va.med.fw.service.ServiceException;
import gov.va.med.fw.util.InvalidConfigurationException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Routes TriggerEvents to the TriggerableService mapped to their destination type.
 */
public class TriggerRouterImpl implements TriggerRouter{

	private Map triggerableServices;
	private TriggerableService defaultTriggerableService;
	protected Logger logger = LogManager.getLogger(getClass());
	private TriggerEventCacheManager triggerEventCacheManager;
	
	/**
	 * Process (with synchronization) all TriggerEvent objects and then 
	 * clear from the TriggerAware object
	 */
	@Override
	public boolean processTriggerAware(final TriggerAware triggerAware) throws ServiceException{
		
		boolean allRouted = false;
		if (triggerAware != null) {
			// Locks the TriggerAware itself, so a second call for the same object waits until the
			// first has routed and cleared its events.
			synchronized (triggerAware) {
				allRouted = true;
				final Set triggerEvents = triggerAware.getTriggerEvents();
				final Iterator itr = (triggerEvents != null ) ? triggerEvents.iterator() : null;
				while (itr != null && itr.hasNext()) {
					// A ServiceException or runtime exception here skips clearTriggerEvents,
					// leaving every event, including those already routed, still on the object.
					if (!processTriggerEvent((TriggerEvent)itr.next())) {
						allRouted = false;
					}
				}
				// Runs even for a null or empty event set, and then allRouted stays true.
				triggerAware.clearTriggerEvents();
			}			
		} else {
			logger.warn("Null TriggerAware object, ignoring");
		}
		// False comes back for a null TriggerAware or when some event reports it was not routed.
		return allRouted;
	}
	public Map getTriggerableServices() {
		return triggerableServices;
	}
	public void setTriggerableServices(Map triggerableServices) {
		this.triggerableServices = triggerableServices;
	}
	public void afterPropertiesSet() {
		if (triggerableServices == null) 
			throw new InvalidConfigurationException("Map of TriggerableService's must be set on " + getClass().getName());
	}

	/**
	 * Hands the TriggerEvent to its TriggerableService.
	 */
	@Override
	public boolean processTriggerEvent(TriggerEvent triggerEvent) throws ServiceException {
		final TriggerableService service = getTriggerableService(triggerEvent);
		if (service == null) 
			throw new InvalidConfigurationException(triggerEvent + " not mapped to a TriggerableService");
		triggerEvent.preTriggerInit();
		if (logger.isDebugEnabled()) logger.debug("Executing " + service.getClass().getName() + " for TriggerEvent" + triggerEvent);
		service.trigger(triggerEvent);
		return true;
	}
	protected TriggerableService getTriggerableService(TriggerEvent triggerEvent) {
		// The lookup key is the destination type of the event's TriggerIdentity; a missing key or
		// a null mapping falls back to the default service, and if that is unset too an
		// InvalidConfigurationException is thrown.
		TriggerableService service = (TriggerableService) triggerableServices.get(triggerEvent.getTriggerIdentity().getDestinationType());
		//default if not mapped
		if (service == null) {
			service = defaultTriggerableService;
		}
		if (service == null)
			throw new InvalidConfigurationException("Unable to route TriggerEvent, there is no TriggerableService defined for triggerEvent: " + triggerEvent);
		return service;
	}
	
	public TriggerableService getDefaultTriggerableService() {
		return defaultTriggerableService;
	}
	public void setDefaultTriggerableService(TriggerableService defaultTriggerableService) {
		this.defaultTriggerableService = defaultTriggerableService;
	}
	
	public TriggerEventCacheManager getTriggerEventCacheManager() {
		return triggerEventCacheManager;
	}
	public void setTriggerEventCacheManager(TriggerEventCacheManager triggerEventCacheManager) {
		this.triggerEventCacheManager = triggerEventCacheManager;
	}
	/**
	 * Stores the TriggerEvent in the TriggerEventCacheManager for routing when the transaction ends.
	 */
	@Override
	public void triggerEventAfterTransactionCommits( final TriggerEvent triggerEvent)
	throws ServiceException {
		// Wrapped in a one-element set because the cache manager stores events as sets.
		final Set events = new HashSet(1);
		events.add(triggerEvent);
		triggerEventCacheManager.storeTriggerEvents(events);
	}
}

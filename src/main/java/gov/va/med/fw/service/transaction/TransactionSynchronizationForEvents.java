package gov.va.med.fw.service.transaction;

import gov.va.med.fw.cache.TriggerEventCacheManager;
import gov.va.med.fw.service.AbstractComponent;
import gov.va.med.fw.service.ServiceException;
import gov.va.med.fw.service.trigger.TriggerEvent;
import gov.va.med.fw.service.trigger.TriggerRouter;

import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.Validate;
import org.springframework.transaction.support.TransactionSynchronization;

/**
 * Routes the TriggerEvents cached for a transaction. If distributed/XA transactions are supported,
 * the events are routed before commit; otherwise they are routed after the transaction
 * has completed, and only if it was committed. Cached events are always removed when the
 * transaction completes.
 * 
 * Related Objects:
 * - @see gov.va.med.fw.cache.CacheManagerImpl
 * 
 * @see org.springframework.transaction.support.TransactionSynchronization#afterCompletion(int)
 *
 */
public class TransactionSynchronizationForEvents extends AbstractComponent implements TransactionSynchronization  {

	private TriggerRouter triggerRouter;
	private TriggerEventCacheManager cacheManager;
	private boolean supportsDistributedTransactions;
	/**
	 * Holds, for each thread, the events of each of its suspended transactions, innermost on top,
	 * until resume puts them back in the cache.
	 */
	private final ThreadLocal suspendedEvents = new ThreadLocal() {
		protected Object initialValue() {
			return new Stack();
		}
	};
	/**
	 * Equals STATUS_COMMITTED. beforeCommit passes it so events route unconditionally;
	 * afterCompletion passes the real status, so only a committed transaction routes.
	 */
	private int ROUTE_NOW = STATUS_COMMITTED;
	
	public void suspend() {
		 // Moves the events out so a transaction run while this one is suspended does not see or
		 // route them.
		 ((Stack) suspendedEvents.get()).push(cacheManager.removeTriggerEvents());
	}

	public void resume() {
		Set triggerEvents = (Set) ((Stack) suspendedEvents.get()).pop();
		if (triggerEvents != null) {
			cacheManager.storeTriggerEvents(triggerEvents);
		}
	}

	public void beforeCommit(boolean readOnly) {
		if (supportsDistributedTransactions) {
			//if respects XA transaction then we can route events while participating transactions are still alive
			routeEvents(cacheManager.removeTriggerEvents(),ROUTE_NOW);
		}
	}

	public void afterCommit() {
	}

	public void beforeCompletion() {}

	/**
	 * Method is cleanup method invoked by spring transactions when the transaction ends.
	 * <br/><br/>
	 * Related Objects:
	 * - @see gov.va.med.fw.cache.CacheManagerImpl
	 */
	public void afterCompletion(int status) {
		//should always remove cached TriggerEvents
		Set events = cacheManager.removeTriggerEvents();
		// In distributed mode events were already routed in beforeCommit. The removal above still
		// clears any left after a rollback.
		if (!supportsDistributedTransactions) {
			routeEvents(events, status);
		}
	}
	
	private void routeEvents(Set events, int transactionStatus) {
		if (transactionStatus == ROUTE_NOW) {
			// A null set is treated as empty.
			final Iterator itr = (events != null) ? events.iterator() : null;
			TriggerEvent event = null;
			try {
				while (itr != null && itr.hasNext()) {
					event = (TriggerEvent) itr.next();
					triggerRouter.processTriggerEvent(event);
				}				
			} catch (ServiceException e) {
				// Routing stops at the first failing event; the rest of the set is not routed.
				RuntimeException wrapped = new IllegalStateException("Was unable to route TriggerEvents");
				wrapped.initCause(e);
				throw wrapped;
			}			
		}
	}

	/**
	 * @return Returns the triggerRouter.
	 */
	public TriggerRouter getTriggerRouter() {
		return triggerRouter;
	}

	/**
	 * @param triggerRouter The triggerRouter to set.
	 */
	public void setTriggerRouter(TriggerRouter triggerRouter) {
		this.triggerRouter = triggerRouter;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		Validate.notNull(triggerRouter);
		Validate.notNull(cacheManager);
	}

	public TriggerEventCacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(TriggerEventCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public boolean isSupportsDistributedTransactions() {
		return supportsDistributedTransactions;
	}

	public void setSupportsDistributedTransactions(boolean supportsDistributedTransactions) {
		this.supportsDistributedTransactions = supportsDistributedTransactions;
	}

	public void flush() {}
}

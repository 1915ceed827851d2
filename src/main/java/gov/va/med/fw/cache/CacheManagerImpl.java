package gov.va.med.fw.cache;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Cache of items, shared by all threads, and of the TriggerEvents and timestamp of each thread.
 * <br/><br/>
 * Storing into it while transaction synchronization is active registers the matching configured
 * TransactionSynchronization with the current transaction, which cleans up at its end. Items may
 * also be stored outside a transaction; TriggerEvents and the timestamp may not (Spring's
 * IllegalStateException, and nothing is stored):
 * transactionSynchronizationForCacheManager for items, transactionSynchronizationForEvents for
 * TriggerEvents, transactionSynchronizationForTimestamp for the timestamp.
 *
 * @see gov.va.med.fw.service.transaction.TransactionSynchronizationForCacheManager
 * @see gov.va.med.fw.service.transaction.TransactionSynchronizationForEvents
 * @see gov.va.med.fw.service.transaction.TransactionSynchronizationForTimestamp
 */
public class CacheManagerImpl implements CacheManager, TriggerEventCacheManager, TransactionTimestampCacheManager {

	private final Map items = Collections.synchronizedMap(new HashMap());
	private final ThreadLocal triggerEvents = new ThreadLocal();
	private final ThreadLocal timestamp = new ThreadLocal();
	private TransactionSynchronization transactionSynchronizationForCacheManager;
	private TransactionSynchronization transactionSynchronizationForEvents;
	private TransactionSynchronization transactionSynchronizationForTimestamp;

	/**
	 * @see gov.va.med.fw.cache.CacheStrategy#getItem(java.lang.Object)
	 */
	public Object getItem(Object key) {
		return items.get(key);
	}

	/**
	 * @see gov.va.med.fw.cache.CacheStrategy#cacheItem(java.lang.Object, java.lang.Object)
	 */
	public void cacheItem(Object key, Object item) {
		items.put(key, item);
		register(transactionSynchronizationForCacheManager, false);
	}

	/**
	 * @see gov.va.med.fw.cache.CacheManager#removeItem(java.lang.Object)
	 */
	public void removeItem(Object key) {
		items.remove(key);
	}

	/**
	 * @see gov.va.med.fw.cache.TriggerEventCacheManager#hasTriggerEvents()
	 */
	public boolean hasTriggerEvents() {
		Set events = (Set) triggerEvents.get();
		return events != null && !events.isEmpty();
	}

	/**
	 * @see gov.va.med.fw.cache.TriggerEventCacheManager#storeTriggerEvents(java.util.Set)
	 */
	public void storeTriggerEvents(Set events) {
		register(transactionSynchronizationForEvents, true);
		Set held = (Set) triggerEvents.get();
		if (held == null) {
			held = new HashSet();
			triggerEvents.set(held);
		}
		held.addAll(events);
	}

	/**
	 * @see gov.va.med.fw.cache.TriggerEventCacheManager#removeTriggerEvents()
	 */
	public Set removeTriggerEvents() {
		Set events = (Set) triggerEvents.get();
		triggerEvents.remove();
		return events;
	}

	/**
	 * @see gov.va.med.fw.cache.TransactionTimestampCacheManager#hasTimestamp()
	 */
	public boolean hasTimestamp() {
		return timestamp.get() != null;
	}

	/**
	 * @see gov.va.med.fw.cache.TransactionTimestampCacheManager#storeTransactionTimestamp(java.sql.Timestamp)
	 */
	public void storeTransactionTimestamp(Timestamp ts) {
		register(transactionSynchronizationForTimestamp, true);
		timestamp.set(ts);
	}

	/**
	 * @see gov.va.med.fw.cache.TransactionTimestampCacheManager#removeTimestamp()
	 */
	public Timestamp removeTimestamp() {
		Timestamp ts = (Timestamp) timestamp.get();
		timestamp.remove();
		return ts;
	}

	/**
	 * Registers a configured synchronization with the current transaction; Spring keeps the
	 * synchronizations of a transaction in a set, so it runs once however often it is registered.
	 * When required, Spring refuses it with an IllegalStateException if synchronization is inactive.
	 */
	private void register(TransactionSynchronization synchronization, boolean required) {
		if (synchronization != null && (required || TransactionSynchronizationManager.isSynchronizationActive())) {
			TransactionSynchronizationManager.registerSynchronization(synchronization);
		}
	}

	/**
	 * @param synchronization registered with each transaction that stores cached items
	 */
	public void setTransactionSynchronizationForCacheManager(TransactionSynchronization synchronization) {
		this.transactionSynchronizationForCacheManager = synchronization;
	}

	/**
	 * @param synchronization registered with each transaction that stores trigger events
	 */
	public void setTransactionSynchronizationForEvents(TransactionSynchronization synchronization) {
		this.transactionSynchronizationForEvents = synchronization;
	}

	/**
	 * @param synchronization registered with each transaction that stores the transaction timestamp
	 */
	public void setTransactionSynchronizationForTimestamp(TransactionSynchronization synchronization) {
		this.transactionSynchronizationForTimestamp = synchronization;
	}
}

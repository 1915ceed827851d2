package gov.va.med.fw.service.transaction;

import gov.va.med.fw.cache.TransactionTimestampCacheManager;
import gov.va.med.fw.service.AbstractComponent;

import java.sql.Timestamp;
import java.util.Stack;

import org.apache.commons.lang.Validate;
import org.springframework.transaction.support.TransactionSynchronization;

/**
 * Ensures that any TimeStamp cached by TransactionTimestampCacheManager is cleared 
 * upon the completion of a transaction. This object does not distinguish types of transaction.
 * It does not matter if a multi-resource XA or single-resource-local transaction is used. 
 *  
 * Related Objects:
 * - The interface <code>gov.va.med.fw.cache.TransactionTimestampCacheManager</code> is used by this class
 * to hold the timestamp of the current transaction.
 * 
 */
public class TransactionSynchronizationForTimestamp extends AbstractComponent implements TransactionSynchronization  {

	private TransactionTimestampCacheManager cacheManager;
	/**
	 * Holds, for each thread, the timestamp of each of its suspended transactions, innermost on
	 * top, until resume restores it.
	 */
	private final ThreadLocal suspendedTimestamps = new ThreadLocal() {
		protected Object initialValue() {
			return new Stack();
		}
	};
	
	public void suspend() {
		 // Moves the timestamp out so a transaction run during the suspension starts without it.
		 ((Stack) suspendedTimestamps.get()).push(cacheManager.removeTimestamp());
	}

	public void resume() {
		Timestamp ts = (Timestamp) ((Stack) suspendedTimestamps.get()).pop();
		if (ts != null) {
			cacheManager.storeTransactionTimestamp(ts);
		}
	}

	public void beforeCommit(boolean readOnly) {}
	public void beforeCompletion() {}
	/**
	 * Method is cleanup method invoked by spring transactions when the transaction ends.
	 * Ensures that any TimeStamp cached by TransactionTimestampCacheManager is cleared 
	 * upon the completion of a transaction.
	 */
	public void afterCompletion(int status) {
		// Removed whatever the completion status, committed or rolled back.
		cacheManager.removeTimestamp();
	}
	

	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		Validate.notNull(cacheManager);
	}

	public TransactionTimestampCacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(TransactionTimestampCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
	public void afterCommit() {}
	public void flush() {}
}

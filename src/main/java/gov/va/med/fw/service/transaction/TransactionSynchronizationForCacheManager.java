package gov.va.med.fw.service.transaction;

import gov.va.med.fw.cache.CacheManager;
import gov.va.med.fw.service.AbstractComponent;

import org.apache.commons.lang.Validate;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Ensures that cached items added to a CacheManager for the current transaction are cleared 
 * before the transaction completes, whether it is committed or rolled back.
 * If this is used in conjunction with other TransactionSynchronization objects, it is important
 * to configure the order in which this would be invoked.
 * 
 * @see gov.va.med.fw.cache.CacheManagerImpl
 *
 */
public class TransactionSynchronizationForCacheManager extends AbstractComponent 
	implements TransactionSynchronization {

    /**
     * Thread-bound resource key, the class name plus ".autoCleanup"; it marks that cache cleanup
     * is tied to the current transaction.
     */
    public static final String CACHE_AUTOCLEANUP_VIA_TRANSACTION_SYNCHRONIZATION = TransactionSynchronizationForCacheManager.class.getName() + ".autoCleanup";
	private CacheManager cacheManager = null;
	
	/**
	 * Method is called whenever a transaction is suspended for the transaction synchronization's thread.
	 * 
	 * Unbinds the auto-cleanup resource from the TransactionSynchronizationManager, if present.
	 * The cache itself is not cleaned up here; that happens in beforeCompletion.
	 * 
	 * @see org.springframework.transaction.support.TransactionSynchronization#suspend()
	 */
	public void suspend() {
		// Checked first because TransactionSynchronizationManager.unbindResource throws
		// IllegalStateException when nothing is bound under the key.
		if (TransactionSynchronizationManager.hasResource(CACHE_AUTOCLEANUP_VIA_TRANSACTION_SYNCHRONIZATION)) {		
			TransactionSynchronizationManager.unbindResource(CACHE_AUTOCLEANUP_VIA_TRANSACTION_SYNCHRONIZATION);
		}
	}
	
	/**
	 * Binds the CACHE_AUTOCLEANUP_VIA_TRANSACTION_SYNCHRONIZATION resource. If the resource is already present in the thread, then no additional binding will occur.
	 * 
	 * @see org.springframework.transaction.support.TransactionSynchronization#resume()
	 */
	public void resume() {
		// Checked first because bindResource throws IllegalStateException when the key is already
		// bound for this thread.
		if (!TransactionSynchronizationManager.hasResource(CACHE_AUTOCLEANUP_VIA_TRANSACTION_SYNCHRONIZATION)) {		
			
		    //bind the magic key to the resource map for this thread
		    TransactionSynchronizationManager.bindResource(CACHE_AUTOCLEANUP_VIA_TRANSACTION_SYNCHRONIZATION, Boolean.TRUE.toString());
		}
	}
	
	public void beforeCommit(boolean readOnly) {}
	public void afterCommit() {}
	public void flush() {}
	/**
	 * Removes the transaction from the CacheManager and explicitly invalidates the resource
	 * bound to the TransactionSynchronizationManager for the current tx.
	 * 
	 * @see org.springframework.transaction.support.TransactionSynchronization#beforeCompletion()
	 */
	public void beforeCompletion() {
        // The transaction name is the cache key. A nameless transaction removes nothing and leaves
        // the marker bound.
        String txName = TransactionSynchronizationManager.getCurrentTransactionName();
        if (txName != null){
        	getCacheManager().removeItem(txName);

    		if (TransactionSynchronizationManager.hasResource(CACHE_AUTOCLEANUP_VIA_TRANSACTION_SYNCHRONIZATION)) {	    		
    		    TransactionSynchronizationManager.unbindResource(CACHE_AUTOCLEANUP_VIA_TRANSACTION_SYNCHRONIZATION);
    		}
        }        
	}

    /**
     * Nothing to do here; the cache is cleaned up in beforeCompletion.
	 * 
	 * @see org.springframework.transaction.support.TransactionSynchronization#afterCompletion(int)
	 */
	public void afterCompletion(int status) {}

	@Override
	public void afterPropertiesSet() {
		// Fails at startup instead of with a NullPointerException in beforeCompletion.
		Validate.notNull(cacheManager,"A cacheManager is required");
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}



	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}	
}

package gov.va.med.fw.cache;

import java.sql.Timestamp;

/**
 * Holds the timestamp of the current thread's transaction.
 */
public interface TransactionTimestampCacheManager {

	/**
	 * @return true if the current thread holds a timestamp
	 */
	boolean hasTimestamp();

	/**
	 * Holds a timestamp for the current thread, replacing any it held.
	 *
	 * @param timestamp the timestamp
	 */
	void storeTransactionTimestamp(Timestamp timestamp);

	/**
	 * Removes the timestamp of the current thread.
	 *
	 * @return the removed timestamp, or null if there was none
	 */
	Timestamp removeTimestamp();
}

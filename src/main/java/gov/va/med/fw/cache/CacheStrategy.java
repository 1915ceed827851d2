package gov.va.med.fw.cache;

/**
 * A cache of items by key.
 */
public interface CacheStrategy {

	/**
	 * @param key the key of the item
	 * @return the item cached under the key, or null
	 */
	Object getItem(Object key);

	/**
	 * Caches an item under a key, replacing any item cached under it.
	 *
	 * @param key the key of the item
	 * @param item the item
	 */
	void cacheItem(Object key, Object item);
}

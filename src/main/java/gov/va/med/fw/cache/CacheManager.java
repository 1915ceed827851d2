package gov.va.med.fw.cache;

/**
 * A cache whose items can be removed.
 */
public interface CacheManager extends CacheStrategy {

	/**
	 * Removes the item cached under a key, if any.
	 *
	 * @param key the key of the item
	 */
	void removeItem(Object key);
}

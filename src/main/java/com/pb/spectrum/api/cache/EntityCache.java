package com.pb.spectrum.api.cache;

/**
 * A cache of entities keyed by the field annotated with {@link com.pb.spectrum.api.persistence.Id}.
 */
public interface EntityCache<K, V>
{
	V get(K key);

	void put(V entity);

	V remove(K key);

	/**
	 * Locks the entry of the key, then returns its entity (null when absent). The caller must call {@link #unlock}.
	 */
	V lockAndGet(K key);

	void unlock(K key);
}

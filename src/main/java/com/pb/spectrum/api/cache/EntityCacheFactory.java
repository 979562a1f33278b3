package com.pb.spectrum.api.cache;

import com.pb.spectrum.api.persistence.lock.LockFactory;

/**
 * Hands out the entity caches of a module; it is also the module's lock factory ("Platform.LockFactory").
 */
public interface EntityCacheFactory extends LockFactory
{
	<K, V> EntityCache<K, V> getCache(Class<V> entityClass);
}

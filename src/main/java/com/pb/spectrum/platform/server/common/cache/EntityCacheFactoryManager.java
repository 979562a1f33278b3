package com.pb.spectrum.platform.server.common.cache;

import com.pb.spectrum.api.cache.EntityCacheFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one entity cache factory (which is also a lock factory) per schema; the same factory is returned for a
 * schema every time. Caches and locks live in this JVM: the cluster has one node.
 */
public class EntityCacheFactoryManager
{
	private final Map<String, EntityCacheFactory> factories = new ConcurrentHashMap<>();

	public EntityCacheFactory create(String schema)
	{
		return factories.computeIfAbsent(schema, name -> new LocalEntityCacheFactory());
	}
}

/*
 * Wraps Hazelcast atomic longs looked up by name; setHazelcastInstance must be called before
 * createAtomicLong.
 */
package com.pb.spectrum.platform.server.common.collections.distributed;

import com.hazelcast.core.HazelcastInstance;

/**
 * Creates cluster-wide data structures on Hazelcast.
 */
public class DistributedCollectionFactory
{
	private HazelcastInstance hazelcastInstance;

	public void setHazelcastInstance(HazelcastInstance hazelcastInstance)
	{
		this.hazelcastInstance = hazelcastInstance;
	}

	@SuppressWarnings("deprecation")
	public DistributedAtomicLong createAtomicLong(String name)
	{
		// Hazelcast returns the same shared counter across the cluster for the same name.
		return new DistributedAtomicLong(hazelcastInstance.getAtomicLong(name));
	}
}

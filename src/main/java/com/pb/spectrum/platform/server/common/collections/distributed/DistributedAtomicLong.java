package com.pb.spectrum.platform.server.common.collections.distributed;

import com.hazelcast.core.IAtomicLong;

/**
 * A counter shared by the cluster's nodes; {@link #close()} destroys it.
 */
public class DistributedAtomicLong
{
	private final IAtomicLong atomicLong;

	DistributedAtomicLong(IAtomicLong atomicLong)
	{
		this.atomicLong = atomicLong;
	}

	public void set(long value)
	{
		atomicLong.set(value);
	}

	public long decrementAndGet()
	{
		return atomicLong.decrementAndGet();
	}

	public void close()
	{
		atomicLong.destroy();
	}
}

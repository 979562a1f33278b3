package com.pb.spectrum.api.persistence.lock;

import java.util.concurrent.locks.Lock;

public interface LockFactory
{
	Lock createLock(String key);

	/**
	 * Returns the latch of the name, created with the count if none exists; the same latch is returned for the
	 * name until it is destroyed.
	 */
	DestroyableCountDownLatch createLatch(String name, int count);
}

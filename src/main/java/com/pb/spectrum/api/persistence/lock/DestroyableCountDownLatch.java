/*
 * Count-down latch with a timed wait that can also be destroyed.
 */
package com.pb.spectrum.api.persistence.lock;

import java.util.concurrent.TimeUnit;

public interface DestroyableCountDownLatch
{
	void countDown();

	boolean await(long timeout, TimeUnit unit) throws InterruptedException;

	void destroy();
}

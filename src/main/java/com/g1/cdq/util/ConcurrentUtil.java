/*
 * Stops an executor in two steps: an orderly shutdown with up to five seconds for tasks to finish,
 * then interruption of whatever still runs; a null executor is ignored.
 */
package com.g1.cdq.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConcurrentUtil
{
	private static final Logger logger = LoggerFactory.getLogger(ConcurrentUtil.class);

	private static final long SHUTDOWN_WAIT_SECONDS = 5;

	private ConcurrentUtil()
	{
	}

	/**
	 * Shuts the executor down: running tasks get a few seconds to finish, then they are interrupted.
	 */
	public static void shutdown(ExecutorService executor)
	{
		if (executor == null)
		{
			return;
		}
		executor.shutdown();
		try
		{
			// Blocks up to five seconds; false means tasks are still running.
			if (!executor.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS))
			{
				logger.debug("Executor did not terminate in {} s; interrupting its tasks", SHUTDOWN_WAIT_SECONDS);
				executor.shutdownNow();
			}
		}
		catch (InterruptedException e)
		{
			executor.shutdownNow();
			// Re-sets the interrupt flag cleared by the catch, so callers still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}
}

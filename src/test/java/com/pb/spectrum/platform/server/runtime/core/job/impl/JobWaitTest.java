/*
 * Drives JobRuntimeManagerImpl.waitForJob against a JobTransactionProvider proxy that returns
 * queued job states one per call. The first test checks that the wait passes through ready,
 * running, paused and reporting, returns true at "failed", and polls nothing after it. It also
 * checks that a job that stays running gives false within a bounded time. The second test checks
 * that a provider failure surfaces as JobRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.jupiter.api.Test;

/**
 * Waiting for a job: it goes on through ready, running, paused and reporting, ends at any other state, gives up
 * (false) at the timeout, and reports a history failure as a job runtime failure.
 */
class JobWaitTest
{
	@Test
	void waitsThroughTheActiveStatesUntilAnEndOrTheTimeout() throws Exception
	{
		// The trailing "running" is a sentinel: it must still be queued afterwards, proving that
		// polling stopped at "failed".
		Deque<String> states = new ArrayDeque<>(Arrays.asList("ready", "running", "paused", "reporting", "failed", "running"));
		assertTrue(manager(states).waitForJob("7", 10, 0));
		// Exactly five states were taken: ready, running, paused, reporting and failed.
		assertEquals(Arrays.asList("running"), Arrays.asList(states.toArray()), "stopped at the first end state");

		// Only running states are queued, and the proxy keeps answering "running" once they run
		// out, so only the timeout can end this wait.
		Deque<String> running = new ArrayDeque<>(Arrays.asList("running", "running", "running", "running", "running"));
		JobRuntimeManagerImpl manager = manager(running);
		long start = System.currentTimeMillis();
		assertFalse(manager.waitForJob("7", 200, 700));
		// A generous bound that shows the wait returned false without hanging.
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	@Test
	void aHistoryFailureIsAJobRuntimeFailure()
	{
		// A null queue makes every provider call throw JobTransactionException, which waitForJob
		// must report as JobRuntimeException.
		assertThrows(JobRuntimeException.class, () -> manager(null).waitForJob("7", 10, 0));
	}

	private static JobRuntimeManagerImpl manager(Deque<String> states)
	{
		JobRuntimeManagerImpl manager = new JobRuntimeManagerImpl();
		manager.setJobTransactionProvider((JobTransactionProvider) Proxy.newProxyInstance(JobWaitTest.class.getClassLoader(),
				new Class<?>[] { JobTransactionProvider.class }, (proxy, method, args) -> {
					if (states == null)
					{
						throw new JobTransactionException("history unavailable");
					}
					JobStatus status = new JobStatus();
					// An empty queue yields "running", so the timeout case never runs out of
					// states.
					status.setStatus(states.isEmpty() ? "running" : states.poll());
					return status;
				}));
		return manager;
	}
}

/*
 * Runs each invocation of the synchronous strategy on a worker thread and waits at most
 * replyTimeout seconds for it. getResponse submits a task that calls the inherited getResponse and
 * rethrows the task's own exception rather than the ExecutionException wrapper. On timeout it
 * cancels the task with interruption. close closes the superclass first and then stops the worker.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@link ResponseStrategy} that returns response only upon return or exception or execution timeout.
 *
 */
public class AsynchronousResponseStrategy extends SynchronousResponseStrategy {

	/**
	 * A single worker thread, so submitted invocations run one at a time in submission order.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	private int replyTimeout;

	AsynchronousResponseStrategy(Object target, int replyTimeout) {
		super(target);
		this.replyTimeout = replyTimeout;
	}

	@SuppressWarnings("unchecked")
	public Object getResponse(final MethodSerializer serializer, final Object[] params) throws Exception {
		Future<Object> future = null;
		try {
			//with a Future Object, we can explicitly terminate a timed out process.
			future = executor.submit(new Callable() {
				public Object call() throws Exception {
					return getSynchronousResponse(serializer, params);
				}
			});
			return future.get(replyTimeout, TimeUnit.SECONDS);
		}
		catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
		catch (TimeoutException e) {
			if (future != null) {
				future.cancel(true);
			}
			throw e;
		}
		
	}

	public void close() {
		super.close();
		try {
			executor.shutdownNow();
			executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e) {
			//ignore
		}
	}

	/**
	 * Lets the task reach the superclass method; calling getResponse inside the task would resolve
	 * to this override and submit again.
	 */
	private Object getSynchronousResponse(MethodSerializer serializer, Object[] params) throws Exception {
		return super.getResponse(serializer, params);
	}
}

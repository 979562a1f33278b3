package com.pb.spectrum.platform.server.runtime.core.util.concurrent;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * <p/>
 * Similar to {@link java.util.concurrent.ExecutorCompletionService}, except
 * <ol>
 * <li>It's size can be queried (as number of futures still in the set)</li>
 * <li>It returns NamedFutures</li>
 * </ol>
 */
public class SizableExecutorCompletionService<V>
    extends ExecutorCompletionService<V>
{
    private Map<Future<V>, NamedFuture<V>> futures;

    /**
     * Creates an ExecutorCompletionService using the supplied executor for base task execution and a {@link java.util.concurrent.LinkedBlockingQueue} as a
     * completion queue.
     *
     * @param executor the executor to use
     * @throws NullPointerException if executor is <tt>null</tt>
     */
    public SizableExecutorCompletionService(Executor executor)
    {
        super(executor);
        this.futures = new IdentityHashMap<Future<V>,NamedFuture<V>>();
    }

    /**
     * Creates an ExecutorCompletionService using the supplied executor for base task execution and the supplied queue as its completion queue.
     *
     * @param executor        the executor to use
     * @param completionQueue the queue to use as the completion queue
     *                        normally one dedicated for use by this service
     * @throws NullPointerException if executor or completionQueue are <tt>null</tt>
     */
    public SizableExecutorCompletionService(Executor executor, BlockingQueue<Future<V>> completionQueue)
    {
        super(executor, completionQueue);
        this.futures = new IdentityHashMap<Future<V>,NamedFuture<V>>();
    }

    public int size()
    {
        return (futures.size());
    }

    public NamedFuture<V> submit(Callable<V> task)
    {
        String name = getName(task);
        Future<V> future = super.submit(task);

        NamedFuture<V> namedFuture = new NamedFuture<V>(name, future);
        futures.put(future, namedFuture);
        return namedFuture;
    }

    public NamedFuture<V> submit(Runnable task, V result)
    {
        String name = getName(task);
        Future<V> future = super.submit(task, result);

        NamedFuture<V> namedFuture = new NamedFuture<V>(name, future);
        futures.put(future, namedFuture);
        return namedFuture;
    }

    public NamedFuture<V> take() throws InterruptedException
    {
        final Future<V> f = super.take();

        return futures.remove(f);
    }

    public NamedFuture<V> poll()
    {
        final Future<V> f = super.poll();
        return f == null
            ? null
            : futures.remove(f);
    }

    public NamedFuture<V> poll(long timeout, TimeUnit unit) throws InterruptedException
    {
        final Future<V> f = super.poll(timeout, unit);
        return f == null
            ? null
            : futures.remove(f);
    }

    private static String getName(Object task)
    {
        return task.getClass().getName() + '(' + task.toString() + ')';
    }
}

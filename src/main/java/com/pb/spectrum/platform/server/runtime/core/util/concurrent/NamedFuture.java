/*
 * Wraps another Future and forwards cancel, isCancelled, isDone and both get methods to it
 * unchanged, adding only a name fixed at construction. Results, exceptions and cancellation all
 * come straight from the wrapped future.
 */
package com.pb.spectrum.platform.server.runtime.core.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p/>
 * A {@link Future} that carries the name of the task it was created for.
 */
public class NamedFuture<V>
    implements Future<V>
{
    private final String name;
    private final Future<V> future;

    public NamedFuture(String name, Future<V> future)
    {
        this.name = name;
        this.future = future;
    }

    public boolean cancel(boolean mayInterruptIfRunning)
    {
        return future.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled()
    {
        return future.isCancelled();
    }

    public boolean isDone()
    {
        return future.isDone();
    }

    public V get() throws InterruptedException, ExecutionException
    {
        return future.get();
    }

    /**
     * The timeout and unit pass through untouched, so any TimeoutException is the wrapped future's
     * own.
     */
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return future.get(timeout, unit);
    }
}

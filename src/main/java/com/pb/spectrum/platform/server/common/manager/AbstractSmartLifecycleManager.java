package com.pb.spectrum.platform.server.common.manager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.context.SmartLifecycle;

/**
 * A manager the application context starts once it is refreshed and stops before it closes. Subclasses give
 * {@link #start()} and {@link #stop()}. The context asks {@link #isRunning()} just before it starts a bean, so the
 * first question answers "not running" and marks the manager started; {@link #stop(Runnable)} marks it stopped.
 */
public abstract class AbstractSmartLifecycleManager implements SmartLifecycle
{
	private final AtomicBoolean started = new AtomicBoolean();

	@Override
	public boolean isRunning()
	{
		return !started.compareAndSet(false, true);
	}

	@Override
	public void stop(Runnable callback)
	{
		try
		{
			stop();
		}
		finally
		{
			started.set(false);
			callback.run();
		}
	}
}

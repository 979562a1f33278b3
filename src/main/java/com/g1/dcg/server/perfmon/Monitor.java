package com.g1.dcg.server.perfmon;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Times one operation: the time between {@link #start()} and {@link #stop()}, less the time given to
 * {@link #adjust(long)}, is added to the figures of the monitor's name in {@link MonitorFactory}.
 */
public class Monitor
{
	private final String name;
	private volatile long startTime = -1;
	private final AtomicLong adjustment = new AtomicLong();

	Monitor(String name)
	{
		this.name = name;
	}

	public void start()
	{
		if (name == null)
		{
			return;
		}
		adjustment.set(0);
		startTime = System.nanoTime();
	}

	public void stop()
	{
		if (name == null)
		{
			return;
		}
		long started = startTime;
		if (started < 0)
		{
			return;
		}
		startTime = -1;
		long elapsed = System.nanoTime() - started - adjustment.getAndSet(0);
		MonitorFactory.record(name, Math.max(elapsed, 0));
	}

	/**
	 * Leaves the given time out of the current measure.
	 */
	public void adjust(long nanos)
	{
		if (name != null)
		{
			adjustment.addAndGet(nanos);
		}
	}
}

package com.g1.cdq.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named after a prefix and a sequence number ("Job-1", "Job-2", ...).
 */
public class NamedThreadFactory implements ThreadFactory
{
	private final String name;
	private final AtomicInteger counter = new AtomicInteger();

	public NamedThreadFactory(String name)
	{
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable runnable)
	{
		Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}

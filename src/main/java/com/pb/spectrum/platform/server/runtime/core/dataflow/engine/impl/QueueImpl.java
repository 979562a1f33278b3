/*
 * Bounded blocking queue for up to 50 elements, backed by a LinkedBlockingQueue. Offer without a
 * timeout fails at once when the queue is full, the timed offer waits up to the timeout, and take
 * blocks until an element arrives.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class QueueImpl implements Queue {

	/**
	 * Capacity is fixed at construction; an untimed offer made when 50 elements are already queued
	 * returns false.
	 */
	private static final int QUEUE_SIZE = 50;
	private BlockingQueue blockingQueue;
	
	public QueueImpl() {
		blockingQueue = new LinkedBlockingQueue(QUEUE_SIZE);
	}
	
	@Override
	public void clear() {
		blockingQueue.clear();
	}

	@Override
	public boolean offer(Object element) {
		return blockingQueue.offer(element);
	}

	@Override
	public boolean offer(Object element, long timeout, TimeUnit timeUnit) throws InterruptedException {
		return blockingQueue.offer(element, timeout, timeUnit);
	}

	@Override
	public Object take() throws InterruptedException {
		return blockingQueue.take();
	}

}

/*
 * Sends bytes into a shared blocking queue, one entry per byte, and marks the end of data by
 * enqueuing an end-of-queue marker on close. With a negative timeout, writes and the marker block
 * until space frees; otherwise each waits up to that many seconds and then throws IOException.
 * stopAndClose empties the queue before closing, and while it runs, writes drop their bytes
 * silently.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import com.pb.spectrum.platform.server.runtime.core.protocol.esclient.StreamClosedException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueWriter {
	private static final Log log = LogFactory.getLog(QueueWriter.class); // NOPMD - Loggers should not be declared as anything but 'Log'

	private String key;
	private BlockingQueue<QueueEntry> queue;
	private long timeoutInSeconds;
	private boolean closed;
	private boolean closing;

	private AtomicLong byteCount = new AtomicLong(0);

	QueueWriter(String key, BlockingQueue<QueueEntry> queue, int timeoutInSeconds) {
		this.key = key;
		this.queue = queue;
		this.timeoutInSeconds = timeoutInSeconds;
	}

	public void write(int b) throws IOException {
		if (closed)
			throw new StreamClosedException("Attempt made to write to closed output stream");

		// Dropping bytes here keeps writes during stopAndClose from refilling the queue it just
		// cleared.
		if (closing)
			return;

		try {
			if (timeoutInSeconds < 0) {
				queue.put(new QueueByteEntry((byte)b));
			} else {
				if (!queue.offer(new QueueByteEntry((byte)b), timeoutInSeconds, TimeUnit.SECONDS))
					throw new IOException("Timed out writing to queue: " + key);
			}
			// Counts only bytes that were enqueued; an interrupted put or offer skips the
			// increment.
			byteCount.incrementAndGet();
		} catch (InterruptedException e) {
			// The byte is lost without error; restoring the flag lets the caller see the
			// interrupt.
			Thread.currentThread().interrupt();
		}
	}

	/*
	 * Stops and closes the writer. Any data in the queue is cleared prior to closing the stream.
	 */
	public synchronized void stopAndClose() throws IOException {
		closing = true;
		// Clear out the entries.
		int elements = queue.size();
		// Clearing first frees capacity, so close() can enqueue the end marker without waiting on
		// a full queue.
		queue.clear();
		close();
		closing = false;

		if (log.isDebugEnabled())
			log.debug("Closing writer and clearing " + elements + " items from queue");
	}

	public synchronized void close() throws IOException {
		if (!closed) {
			if (log.isDebugEnabled())
				log.debug("Closing writer: " + key + ", bytes written: " + byteCount.get());

			try {
				if (timeoutInSeconds < 0) {
					queue.put(QueueEntry.END_OF_QUEUE);
				} else {
					if (!queue.offer(QueueEntry.END_OF_QUEUE, timeoutInSeconds, TimeUnit.SECONDS))
						throw new IOException("Timed out closing queue writer: " + key);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A timeout throws before this line, leaving closed false so close can be retried; an
			// interrupt still marks the writer closed.
			closed = true;
		}
	}
}

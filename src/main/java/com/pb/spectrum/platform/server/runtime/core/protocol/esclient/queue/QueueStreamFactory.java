/*
 * Opens a byte stream named by a URL path, using an in-node queue when the stream belongs to this
 * cluster node and a remote node's streaming service otherwise. Each create call finds the shared
 * cache entry for the id, either registering it (the default) or polling until it appears. It then
 * waits on a two-count latch for the opposite side of the same id before choosing local or remote.
 * Local streams are wrapped so that closing them updates or removes the cache entry. The setters
 * must supply the cache, node manager and lock factory, and start() must run before any local
 * stream is opened.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import com.g1.cdq.util.net.URLUtil;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.persistence.lock.DestroyableCountDownLatch;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeManager;
import com.pb.spectrum.platform.server.common.streaming.StreamingServiceFactory;
import com.pb.spectrum.platform.server.runtime.core.protocol.esclient.StreamFactory;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueStreamFactory implements StreamFactory {
	private static final Logger logger = LoggerFactory.getLogger(QueueStreamFactory.class);
	/**
	 * 64 * 1024 + 1024 = 66560, handed to LocalStreamFactory as its queue size.
	 */
	private static final int DEFAULT_QUEUE_SIZE = 64 * 1024 + 1 * 1024;
	private static final int DEFAULT_TIMEOUT = -1;
	private static final int CACHE_RETRIES = 5;
	private int timeout = DEFAULT_TIMEOUT;
	/**
	 * Read as seconds by waitForHandshake.
	 */
	private int handshakeTimeout = 5;
	private LocalStreamFactory localStreamFactory;
	private RemoteStreamFactory remoteStreamFactory;
	private ClusterNodeManager clusterNodeManager;
	private EntityCache<String, ESClientEntry> esclientCache;
	private LockFactory lockFactory;

	public QueueStreamFactory(StreamingServiceFactory streamingServiceFactory) {
		this.remoteStreamFactory = new RemoteStreamFactory(streamingServiceFactory);
	}

	public void start() {
		// Reads timeout only here, so setTimeout calls made after start() do not reach the local
		// factory.
		localStreamFactory = new LocalStreamFactory(DEFAULT_QUEUE_SIZE, timeout);
	}

	public void setClusterNodeManager(ClusterNodeManager clusterNodeManager) {
		this.clusterNodeManager = clusterNodeManager;
	}

	public void setEsclientCache(EntityCache<String, ESClientEntry> cache) {
		this.esclientCache = cache;
	}

	public void setLockFactory(LockFactory lockFactory) {
		this.lockFactory = lockFactory;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setHandshakeTimeout(int handshakeTimeout) {
		this.handshakeTimeout = handshakeTimeout;
	}

	public InputStream createInputStream(URL url) throws IOException {
		String streamId = getStreamId(url);
		InputStream is;
		boolean register = isRegister(url);
		ESClientEntry entry;

		// With no "register" query parameter this side registers; register=false makes it wait for
		// an entry created elsewhere.
		if (register)
			entry = registerId(streamId);
		else
			entry = getEntry(streamId);

		waitForHandshake(streamId);

		// The entry's cluster node decides the path: the registering node owns the queue, and
		// other nodes reach it remotely.
		if (isLocal(entry)) {
			is = new CacheInputStream(streamId, localStreamFactory.createInputStream(streamId));
		} else
			is = remoteStreamFactory.createInputStream(entry);

		return is;
	}

	public OutputStream createOutputStream(URL url) throws IOException {
		String streamId = getStreamId(url);
		OutputStream os;

		boolean register = isRegister(url);
		ESClientEntry entry;
		if (register)
			entry = registerId(streamId);
		else
			entry = getEntry(streamId);

		waitForHandshake(streamId);

		if (isLocal(entry)) {
			os = new CacheOutputStream(streamId, localStreamFactory.createOutputStream(streamId));
		} else
			os = remoteStreamFactory.createOutputStream(entry);

		return os;
	}

	private void waitForHandshake(String streamId) {
		// The latch is keyed by stream id with count 2. This side counts down once, so the await
		// succeeds only when a second countDown arrives for the same id within handshakeTimeout
		// seconds; otherwise an IllegalStateException is thrown. An interrupt restores the flag
		// and returns without error. The finally block destroys the latch in every case.
		DestroyableCountDownLatch latch = lockFactory.createLatch(streamId, 2);
		try {
			latch.countDown();
			if (!latch.await(handshakeTimeout, TimeUnit.SECONDS))
				throw new IllegalStateException("Unable to open connection to stream");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			latch.destroy();
		}
	}

	private ESClientEntry registerId(String streamId) {
		ESClientEntry entry;

		// An existing entry is returned unchanged, so a second registering side keeps the first
		// side's cluster node.
		if ((entry = esclientCache.get(streamId)) == null) {
			entry = new ESClientEntry(streamId, clusterNodeManager.getClusterNode());
			esclientCache.put(entry);
			logger.debug("Registered stream entry: {}", entry);
		}

		return entry;
	}

	private ESClientEntry getEntry(String streamId) {
		ESClientEntry entry;
		int count = 0;

		// Polls up to five times, one second apart, giving about five seconds at most. After an
		// interrupt the flag is set again, so each remaining sleep throws at once and the retries
		// run out without waiting.
		while ((entry = esclientCache.get(streamId)) == null && count < CACHE_RETRIES) {
			try {
				count++;
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		if (entry == null)
			throw new IllegalStateException("Unregistered streamId=" + streamId);

		return entry;
	}

	/**
	 * Synchronized so that closes of streams from this factory handle the cache one at a time.
	 * When entry.close() returns true the entry is removed; otherwise the changed entry is written
	 * back.
	 */
	private synchronized void closeCached(Cached cached) {
		ESClientEntry entry = esclientCache.get(cached.getId());

		logger.debug("Closing cached entry: {}", entry != null ? entry : "null entry for id=" + cached.getId());

		if (entry != null) {
			if (entry.close()) {
				esclientCache.remove(cached.getId());
				logger.debug("Removed cached entry: {}", entry);
			} else {
				esclientCache.put(entry); // Store the updated entry back in the cache
			}
		}
	}

	private boolean isLocal(ESClientEntry entry) {
		return entry.getClusterNode().equals(clusterNodeManager.getClusterNode());
	}

	/**
	 * The query is excluded, so for .../abc?register=false the id is /abc.
	 */
	private String getStreamId(URL url) {
		return url.getPath();
	}

	private Boolean isRegister(URL url) {
		Map<String, String> queryParams = URLUtil.getQueryParams(url);
		// parseBoolean is true only for "true" in any case, so register=yes or an empty value also
		// means false.
		return !queryParams.containsKey("register") ? true : Boolean.parseBoolean(queryParams.get("register"));
	}

	private interface Cached {
		String getId();
	}

	private class CacheInputStream extends FilterInputStream implements Cached {
		private String streamId;
		private boolean closed;

		CacheInputStream(String id, InputStream is) {
			super(is);
			this.streamId = id;
		}

		public void close() throws IOException {
			// A repeated close is a no-op. The cache entry is updated before the wrapped stream
			// closes.
			if (!closed) {
				logger.debug("Closing input: {}", this.streamId);
				closeCached(this);
				super.close();
			}
			closed = true;
		}

		public String getId() {
			return this.streamId;
		}
	}

	private class CacheOutputStream extends FilterOutputStream implements Cached {
		private String streamId;
		private boolean closed = false;

		CacheOutputStream(String id, OutputStream is) {
			super(is);
			this.streamId = id;
		}

		public void close() throws IOException {
			// Same order as the input wrapper: cache update first, then the wrapped stream closes,
			// and any later close does nothing.
			if (!closed) {
				logger.debug("Closing output: {}", this.streamId);
				closeCached(this);
				super.close();
			}
			closed = true;
		}

		public String getId() {
			return this.streamId;
		}
	}
}

/*
 * Opens streams to a queue owned by another cluster node. It builds a StreamingService from the
 * entry's node host, HTTP port and SSL flag and authenticates it as the system user. It then reads
 * the stream by id with getStream for input or writes it with postStream for output. Both methods
 * repeat the same steps and differ only in that final call.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.common.streaming.StreamingServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemoteStreamFactory {
	private static final Logger logger = LoggerFactory.getLogger(RemoteStreamFactory.class);
	private StreamingServiceFactory streamingServiceFactory;

	RemoteStreamFactory(StreamingServiceFactory streamingServiceFactory) {
		this.streamingServiceFactory = streamingServiceFactory;
	}

	InputStream createInputStream(ESClientEntry entry) throws IOException {
		logger.debug("Creating remote input stream: {}", entry);
		ClusterNode clusterNode = entry.getClusterNode();
		StreamingService service = streamingServiceFactory.create(clusterNode.getHost(), clusterNode.getHttpPort(), clusterNode.isSSL());

		// Authentication is applied to the service before the request is made, so the get or post
		// runs with system credentials.
		SecurityHelper.getInstance().authenticateAsSystem(service);
		logger.debug("Getting {}", service);
		return service.getStream(entry.getId()).getInputStream();
	}

	OutputStream createOutputStream(ESClientEntry entry) throws IOException {
		logger.debug("Creating remote output stream: {}", entry);
		ClusterNode clusterNode = entry.getClusterNode();
		StreamingService service = streamingServiceFactory.create(clusterNode.getHost(), clusterNode.getHttpPort(), clusterNode.isSSL());

		SecurityHelper.getInstance().authenticateAsSystem(service);
		logger.debug("Posting {}", service);
		return service.postStream(entry.getId()).getOutputStream();
	}
}

/*
 * Manages the lifecycle of the socket gateway. start() builds a cached thread pool, caps it from
 * configuration, binds a SocketListenerEngine to the port and runs its accept loop on a new
 * thread. stop() asks the engine to stop. The gateway, the configuration provider and any port
 * override must be set before start(). The statistics getters read the executor that start()
 * creates.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl.socket;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.gateway.Gateway;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.manager.AbstractSmartLifecycleManager;
import com.pb.spectrum.platform.server.config.api.gateway.socket.SocketGatewayConfiguration;
import com.pb.spectrum.platform.server.config.api.gateway.socket.SocketGatewayConfigurationProvider;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the socket gateway: runs a SocketListenerEngine on the configured
 * port with its own thread pool and exposes the pool statistics.
 */
public class SocketGatewayRuntimeManager extends AbstractSmartLifecycleManager {
    private final static Log log = LogFactory.getLog(SocketGatewayRuntimeManager.class);
    private static final String COLLECTOR_THREAD_NAME = "SocketGateway";
    private SocketGatewayConfigurationProvider socketGatewayConfigurationProvider;
    private SocketListenerEngine listener;
    private Gateway gateway;
    /**
     * Public and not final. The port field starts from it, and setPort can override it before
     * start().
     */
    public static int DEFAULT_PORT = 10119;
    private ThreadPoolExecutor executor;
    private int port = DEFAULT_PORT;

    public void setSocketGatewayConfigurationProvider(SocketGatewayConfigurationProvider configProvider) {
        this.socketGatewayConfigurationProvider = configProvider;
    }

    public void setGateway(Gateway gateway) {
        this.gateway = gateway;
    }

    @SystemMethod
    public void start() {
        try {
            // A cached pool has no core threads and reuses idle threads for their keep-alive time.
            // The cast relies on Executors.newCachedThreadPool returning a ThreadPoolExecutor.
            this.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool(new NamedThreadFactory(COLLECTOR_THREAD_NAME));
            SocketGatewayConfiguration socketGatewayConfiguration = this.socketGatewayConfigurationProvider.getSocketGatewayConfiguration();
            int maxPoolSize = socketGatewayConfiguration.getMaximumPoolSize();
            int backlog = socketGatewayConfiguration.getBacklog();
            // A configured 0 means unbounded and maps to Integer.MAX_VALUE. With 20, at most 20
            // connections are served at once. A cached pool hands tasks straight to threads
            // instead of queuing them, so a 21st connection is rejected, and the engine closes
            // that socket.
            this.executor.setMaximumPoolSize(maxPoolSize == 0 ? Integer.MAX_VALUE : maxPoolSize);
            // The engine constructor binds the server socket, so a port already in use fails here
            // with an IOException that is rethrown wrapped.
            this.listener = new SocketListenerEngine(gateway, port, backlog);
            this.listener.setExecutor(executor);
            // The accept loop runs on its own thread so that start() returns at once.
            Thread workerThread = new Thread(this.listener);
            workerThread.start();
            log.info("Started (port=" + port + ")");
        } catch (IOException e) {
            throw new SpectrumRuntimeException(e);
        }
    }

    @Override
    public void stop() {
        // The listener is null when start() was never called or failed before creating it.
        if (this.listener != null) {
            this.listener.stop();
        }
        log.info("Stopped");
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Reports threads currently running a connection. Like the other getters below, it reads the
     * live pool.
     */
    public int getActiveCount() {
        return this.executor.getActiveCount();
    }

    public int getCorePoolSize() {
        return this.executor.getCorePoolSize();
    }

    /**
     * Keep-alive time, reported in milliseconds.
     */
    public long getKeepAliveTime() {
        return this.executor.getKeepAliveTime(TimeUnit.MILLISECONDS);
    }

    public int getLargestPoolSize() {
        return this.executor.getLargestPoolSize();
    }

    public int getMaximumPoolSize() {
        int value = this.executor.getMaximumPoolSize();
        // an unbounded pool is reported as 0, matching the configuration value
        return value == Integer.MAX_VALUE ? 0 : value;
    }

    public int getPoolSize() {
        return this.executor.getPoolSize();
    }

    public long getCompletedTaskCount() {
        return this.executor.getCompletedTaskCount();
    }

    public long getTaskCount() {
        return this.executor.getTaskCount();
    }
}

package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.g1.dcg.server.perfmon.mbean.PerformanceMonitorManager;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerSetupException;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcess;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessCallback;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessFactory;
import com.pb.spectrum.platform.server.runtime.core.rmi.RMIRegistryManager;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteComponentConnection implements Connection, JavaProcessCallback {

    private static final Logger logger = LoggerFactory.getLogger(RemoteComponentConnection.class);

    private static final String BUFFER_SIZE_PROPERTY_PREFIX = "g1.server.invoker.channel.buffer.";

    //Module info for the component we are talking about
    private ModuleInfo moduleInfo;

    //The metadata associated with the component
    private RemoteBeanMetadata remoteBeanMetadata;

    //The associated properties for class
    private Properties dynamicProperties;

    //VM info (JVM) for the component
    private VMInfo vmInfo;

    //Buffer size for remote communication
    private long bufferSize;

    //Reply timeout
    private int replyTimeout;

    //The control interface for the remote component
    private MethodInvokerController controller;

    //Determines if connection to remote component is active
    private boolean active;

    //Number of connections
    private int count = 0;

    //Factory used to create Java processes
    private JavaProcessFactory javaProcessFactory;

    //RMI registry manager
    private RMIRegistryManager registryManager;

    //clustering info for component
    private ClusterInfo clusterInfo;

    //conf directory for java process
    private String confDir;

    //types directory for java process
    private String typesDir;

    //temp directory for java process
    private String tmpDir;

    RemoteComponentConnection(ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata,
            Properties dynamicProperties, RMIRegistryManager registryManager,
            JavaProcessFactory javaProcessFactory, VMInfo vmInfo, ClusterInfo clusterInfo, String confDir, String typesDir, String tmpDir) {

        this.moduleInfo = moduleInfo;
        this.remoteBeanMetadata = remoteBeanMetadata;
        this.dynamicProperties = dynamicProperties;
        this.registryManager = registryManager;

        bufferSize = getBufferSize();
        replyTimeout = vmInfo.getReplyTimeout();
        this.javaProcessFactory = javaProcessFactory;
        this.vmInfo = vmInfo;
        this.clusterInfo = clusterInfo;
        this.confDir = confDir;
        this.typesDir = typesDir;
        this.tmpDir = tmpDir;
    }

    /**
     * Constructs a remote component and attempts to start it
     *
     * @throws MethodInvokerSetupException
     *             if unable to construct the remote component
     */
    public synchronized void connect() {
        try {
            logger.debug("Creating remote component controller");
            MethodInvokerControllerFactory controllerFactory =
                    new MethodInvokerControllerFactory(this, registryManager, javaProcessFactory, clusterInfo, confDir, typesDir);
            
            controller = controllerFactory.create(remoteBeanMetadata, moduleInfo, dynamicProperties, vmInfo);
            active = true;
            //Initializes the component
            controller.initialize();
        } catch (RemoteException e) {
            close();
            throw new MethodInvokerSetupException(e);
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Reconnects to the remote component if the controller can no longer be reached.
     */
    public synchronized void reconnect() {
        try {
            controller.getPort();
        } catch (Exception e) {
            logger.info("Reconnecting to remote component: "
                    + remoteBeanMetadata.getName());
            connect();
        }
    }

    public synchronized int getPort() throws IOException {
        return controller.getPort();
    }

    /**
     * Connect to this remote component using a specific channel for communication.
     * Each call adds one connection to the count.
     *
     * @return the new object
     * @throws IOException
     */
    public synchronized MethodInvoker createMethodInvoker() throws IOException {
        count++;

        try {
            // Create/restart stream
            MethodInvokerSession con =
                    new MethodInvokerSession(this,
                            remoteBeanMetadata.getName(), count, bufferSize,
                            replyTimeout, tmpDir);
            con.connect();
            return con.getMethodInvoker();

        } catch (IOException e) {
            count--;
            throw e;
        } catch (Exception e) {
            count--;
            throw new IOException(e.getMessage());
        }
    }

    public synchronized void close() {
        if (active && --count <= 0) {
            active = false;
            try {
                controller.close();
            } catch (RemoteException e) {
                logger.debug("Error closing controller", e);
            }
        }
    }

    public void onProcessDestroy(JavaProcess javaProcess) {

        try {
            PerformanceMonitorManager.removeRemoteMonitor(controller);
            registryManager.getRegistry().unbind(javaProcess.getName());
        } catch (NotBoundException e) {
            logger.error(
                    "Remote component not registered with RMI. There was probably an exception during initialization of the remote component",
                    e);
        } catch (Exception e) {
            logger.error("Exception during unbind of remote component", e);
        }

        int exitCode = javaProcess.getExitCode();
        logger.debug("JavaProcess closed with exit code: {}", exitCode);
        if (exitCode == 0) {
            close();
        } else {
            logger.warn("Java process returned exit code: {}", exitCode);
            active = false;
        }
    }

    /**
     * Determines buffer size to be used in request and response memory
     * mapped files. If system property is specified using specific name of
     * invoker, then it is used. Otherwise the default buffer size, if
     * specified, is used. Otherwise, a default of 512Kb is used.
     * 
     * @return size of buffer size in bytes
     */
    private long getBufferSize() {
        long localSize = 512 * 1024;

        try {
            String property =
                    System.getProperty(BUFFER_SIZE_PROPERTY_PREFIX + "default");
            if (property != null) {
                localSize = Long.valueOf(property) * 1024;
            }
            property =
                    System.getProperty(BUFFER_SIZE_PROPERTY_PREFIX
                            + remoteBeanMetadata.getName());
            if (property != null) {
                localSize = Long.valueOf(property) * 1024;
            }
        } catch (NumberFormatException e) {
            logger.warn("Invalid buffer size specified for "
                    + remoteBeanMetadata.getName() + ". Using default.");
        }
        return localSize;
    }
}

/*
 * Creates and tears down an RMI registry on a port that is either set beforehand or chosen
 * dynamically when start runs. setPort must be called before start to have any effect, and stop
 * unexports the registry that start created, so start must come first.
 */
package com.pb.spectrum.platform.server.runtime.core.rmi;

import com.pb.spectrum.platform.server.runtime.core.util.DynamicPortAcquisition;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RMIRegistryManager {
    private static final Log log = LogFactory.getLog(RMIRegistryManager.class);

    /**
     * Sentinel meaning no port was configured, which tells start to acquire one.
     */
    private static final int NO_PORT = -1;

    private int port = NO_PORT;
    private Registry registry;

    public int getPort() {
        return port;
    }

    public void setPort(int rmiRegistryPort) {
        this.port = rmiRegistryPort;
    }

    public Registry getRegistry() {
        return registry;
    }

    public void start() throws IOException {
        log.info("Started");
        // Locking on the LocateRegistry class serializes port choice and registry creation with
        // any other code in this JVM that locks on the same class.
        synchronized (LocateRegistry.class) {
            // An acquired port stays in the field, so getPort reports it and a later start reuses
            // it.
            if (port == NO_PORT)
                port = DynamicPortAcquisition.acquirePort();
            registry = LocateRegistry.createRegistry(port);
        }
    }

    public void stop() throws NoSuchObjectException {
        // Passing true unexports the registry even if calls are still in progress.
        UnicastRemoteObject.unexportObject(registry, true);
        log.info("Stopped");
    }

}

/*
 * Builds RemoteComponentConnection objects by combining per-call module, bean metadata, dynamic
 * properties and VM info with collaborators and directory paths injected through setters. The
 * setters need to run before createConnection, because the fields are passed on as they stand and
 * any unset one arrives as null. Each call constructs a new connection, and the factory keeps no
 * reference to it.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessFactory;
import com.pb.spectrum.platform.server.runtime.core.rmi.RMIRegistryManager;

import java.util.Properties;

/**
 * Responsible for creating RemoteComponentConnection objects
 *
 */
public class RemoteComponentConnectionFactory {


    /**
     * Every connection this factory creates receives this same registry manager instance.
     */
    private RMIRegistryManager registryManager;
    private JavaProcessFactory javaProcessFactory;

    //clustering info for component
    private ClusterInfo clusterInfo;

    //conf directory for java process
    private String configDir;

    //types directory for java process
    private String typesDir;

    //temp directory for java process
    private String tmpDir;
    
    
    public void setRegistryManager(RMIRegistryManager registryManager) {
        this.registryManager = registryManager;
    }

    public void setJavaProcessFactory(JavaProcessFactory factory) {
        this.javaProcessFactory = factory;
    }

    public void setClusterInfo(ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    /**
     * The configuration, types and temp paths go to the remote Java process of each connection.
     */
    public void setConfigDir(String configDir) {
        this.configDir = configDir;
    }

    public void setTypesDir(String typesDir) {
        this.typesDir = typesDir;
    }

    public void setTmpDir(String tmpDir) {
        this.tmpDir = tmpDir;
    }

    /**
     * Returns a new connection on every call, with no caching and no reuse, even for identical
     * arguments.
     */
    public RemoteComponentConnection createConnection(ModuleInfo moduleInfo, RemoteBeanMetadata remoteBeanMetadata, Properties dynamicProperties, VMInfo vmInfo) {

        return new RemoteComponentConnection(moduleInfo, remoteBeanMetadata, dynamicProperties, registryManager, javaProcessFactory, vmInfo, clusterInfo, configDir, typesDir, tmpDir);
    }

}

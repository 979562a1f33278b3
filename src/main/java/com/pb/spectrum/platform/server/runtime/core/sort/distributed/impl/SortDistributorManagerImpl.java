/*
 * Keeps a registry of distributed sort jobs keyed by sort id. sort takes the channel behind a
 * ServerInputPort, wraps it in a SortDistributor and registers it in a concurrent map. It then
 * runs the distributor on a cached thread pool and returns the Future of its result iterator.
 * writeToStream and readFromStream look up the registered distributor by id and pass it the
 * stream, so they work only between sort and close for that id. close removes the entry and closes
 * the distributor.
 */
package com.pb.spectrum.platform.server.runtime.core.sort.distributed.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.sort.SortColumn;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeManager;
import com.pb.spectrum.platform.server.runtime.api.sort.distributed.DistributedSortRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.SerializerFactory;
import com.pb.spectrum.platform.server.runtime.core.sort.distributed.DistributedSortException;
import com.pb.spectrum.platform.server.runtime.core.sort.distributed.SortDistributorManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortDistributorManagerImpl implements SortDistributorManager{
    private static final Logger logger = LoggerFactory.getLogger(SortDistributorManager.class);
    
    private DistributedSortRuntimePublisher sortPublisher;
    private SerializerFactory serializerFactory;
    /**
     * Concurrent map, so lookups by id from the stream methods can run alongside puts from sort
     * and removes from close.
     */
    private Map<String, SortDistributor> activeSorts = new ConcurrentHashMap<>();
    /**
     * Unbounded cached pool: each submitted distributor gets a thread, and idle threads are
     * reused.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private ClusterNodeManager clusterNodeManager;
    private SortURLGenerator urlGenerator;
    
    public void setSortPublisher(DistributedSortRuntimePublisher sortPublisher){
        this.sortPublisher = sortPublisher;
    }
    
    public void setSerializerFactory(SerializerFactory serializerFactory){
        this.serializerFactory = serializerFactory;
    }
    
    public void setClusterNodeManager(ClusterNodeManager clusterNodeManager) {
        this.clusterNodeManager = clusterNodeManager;
    }
    
    public void setUrlGenerator(SortURLGenerator urlGenerator){
        this.urlGenerator = urlGenerator;
    }
    
    @Override
    public Future<Iterator<DataMap>> sort(String sortId, InputPort inputPort, List<SortColumn> sortColumns, int numSorters, double mainNodeMultiplier) {
        // Only a ServerInputPort exposes the Channel the distributor reads from, so any other port
        // type is rejected before any state changes.
        if(!(inputPort instanceof ServerInputPort)){
            throw new IllegalStateException("InputPort instance not of correct type");
        }
        
        Channel inputChannel = ((ServerInputPort)inputPort).getChannel();
        // The cluster's node count becomes the number of responses the distributor expects.
        int expectedResponses = clusterNodeManager.getNodeCount();
        
        // A negative multiplier is rejected only when the cluster has one node; with two or more
        // nodes it is passed through unchanged.
        if(expectedResponses == 1 && mainNodeMultiplier < 0.0){
            throw new IllegalArgumentException("Cannot set multiplier to negative value when only one node as that means 0 sorters will be run on the only node");
        }
        
        SortDistributor distributor = new SortDistributor(sortId, inputChannel, sortColumns, numSorters, sortPublisher, serializerFactory, 
                expectedResponses, urlGenerator, clusterNodeManager.getClusterNode().getId(), mainNodeMultiplier);
        // Registered before submission, so lookups by this id succeed as soon as the distributor
        // starts running; a duplicate id replaces the earlier entry.
        activeSorts.put(sortId, distributor);
        logger.info("Adding sorterId {}", sortId);
        return executor.submit(distributor);
    }
    
    @Override
    public void close(String sortId){
        // Removing first means a second close, or a close for an unknown id, finds nothing and
        // does nothing.
        SortDistributor sortDistributor = activeSorts.remove(sortId);
        if(sortDistributor != null){
            sortDistributor.close();
        }
    }

    @Override
    public void writeToStream(String sortId, OutputStream stream) throws DistributedSortException {
        SortDistributor distributor = activeSorts.get(sortId);
        if(distributor == null){
            // An unknown or already closed id is reported unchecked rather than as a
            // DistributedSortException.
            throw new IllegalArgumentException("No distributor found for id " + sortId);
        }
        distributor.writeToStream(stream);
    }

    @Override
    public void readFromStream(String sortId, InputStream stream) throws DistributedSortException {
        SortDistributor distributor = activeSorts.get(sortId);
        if(distributor == null){
            throw new IllegalArgumentException("No distributor found for id " + sortId);
        }
        distributor.readFromStream(stream);
    }

}

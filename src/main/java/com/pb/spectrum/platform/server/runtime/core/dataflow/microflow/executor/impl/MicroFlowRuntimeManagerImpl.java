/*
 * Starts, tracks and stops groups of microflow runners on the local cluster node, keyed by
 * selector id. startFlow works out how many runners this node should run from the request's node
 * list, the configured multiplier and a per-selector distributed counter. It then builds each
 * runner from its own receiver, sender and process, submits it to a cached thread pool and records
 * the runner with its future. stopFlow, cancelFlow and close remove a selector's registrations,
 * signal every runner, then block on each future and sum the microbatch counts they return. The
 * registration map and started flag are shared state, changed under the instance lock, and
 * initialize must run before startFlow does anything.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.pb.spectrum.api.lifecycle.Lifecycle;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeManager;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedAtomicLong;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedCollectionFactory;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.microflow.MicroFlowConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowMessageFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroflowConstants;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowProcessBuilder;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.MicroflowStrategy;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Exposes stopFlow, cancelFlow and the runner map over JMX under this object name.
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=MicroFlowRuntimeManager", description = "MicroFlow Runtime Manager")
public class MicroFlowRuntimeManagerImpl implements MicroFlowRuntimePublisher, Closeable, MicroflowConstants, Lifecycle
{
    private final static Logger logger = LoggerFactory.getLogger(MicroFlowRuntimeManagerImpl.class);

    /**
     * Holds one list per selector id, written and removed only inside methods holding this
     * object's lock.
     */
    private Map<String, List<MicroFlowRunnerRegistration>> registeredRunners = new HashMap<String, List<MicroFlowRunnerRegistration>>();
    private MicroFlowProcessBuilder processBuilder;
    private MicroflowStrategy microflowStrategy;
    private MicroFlowMessageFactory microFlowMessageFactory;
    private MicroFlowConfigurationProvider microFlowConfigProvider;
    private ClusterNodeManager clusterNodeManager;
    private String serverId;
    /**
     * False until initialize and again after close; while false, startFlow returns without
     * starting anything.
     */
    private boolean started;
    /**
     * A cached pool adds threads on demand, so each runner keeps its own thread until it returns.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("MicroFlow"));

    private DistributedCollectionFactory distributedCollectionFactory;

    public void setMicroFlowProcessBuilder(MicroFlowProcessBuilder builder)
    {
        processBuilder = builder;
    }

    public void setMicroflowStrategy(MicroflowStrategy microflowStrategy)
    {
        this.microflowStrategy = microflowStrategy;
    }

    public void setMicroFlowMessageFactory(MicroFlowMessageFactory factory)
    {
        microFlowMessageFactory = factory;
    }

    public void setMicroFlowConfigurationProvider(MicroFlowConfigurationProvider provider)
    {
        microFlowConfigProvider = provider;
    }

    public void setClusterNodeManager(ClusterNodeManager clusterNodeManager)
    {
        this.clusterNodeManager = clusterNodeManager;
    }
    
    public void setDistributedCollectionFactory(DistributedCollectionFactory distributedCollectionFactory)
    {
		this.distributedCollectionFactory = distributedCollectionFactory;
	}

    @Override
    public void initialize()
    {
        // Cached once so calculateNumRunners can tell whether a start request came from this
        // server.
        serverId = clusterNodeManager.getClusterNode().getId();

        logger.info("Started");
        started = true;
    }

    @Override
    public void deinitialize()
    {
    }

    @Override
    public void close()
    {
        synchronized (this)
        {
            started = false;
            // Iterates a copy because stopRunners removes entries from the map, which would break
            // iteration over the live key set.
            for (String selectorId : new ArrayList<String>(registeredRunners.keySet()))
            {
                // On shutdown every selector is cancelled rather than stopped gracefully, and no
                // strategy cleanup is run.
                stopRunners(selectorId, true);
            }
        }
        // Called after all runner futures have been awaited; new submissions are refused from here
        // on.
        executor.shutdown();
        logger.info("Stopped");
    }

    @Override
    public synchronized void startFlow(String selectorId, MicroFlowStartRequest startRequest)
    {
        if (!started)
            return;

        // Called outside the try, so a failure while counting reaches the caller, while failures
        // building or submitting runners are caught below.
        int runnerCount = getRunnerCount(selectorId, startRequest);
        try
        {
            if (runnerCount > 0)
            {
                logger.debug("Starting " + runnerCount + " runners for selectorId={}, startRequest={}", selectorId, startRequest);
                List<MicroFlowRunner> microFlowRunners = createRunners(selectorId, startRequest, runnerCount);
                logger.debug("Starting micro flow runners: {}", microFlowRunners.size());
                List<MicroFlowRunnerRegistration> registeredRunnerList = startRunners(microFlowRunners);
                // A later startFlow for a selector id still registered replaces the stored list
                // with the new runners.
                registeredRunners.put(selectorId, registeredRunnerList);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    @ManagedOperation(description = "Stop a running MicroFlow")
    @ManagedOperationParameter(name = "selectorId", description = "Selector ID for the running MicroFlow")
    public synchronized void stopFlow(String selectorId)
    {
        logger.debug("Stopping runners for selectorId={}", selectorId);

        try
        {
            // Graceful stop; the finally releases the strategy's state for the selector even if
            // stopping throws.
            stopRunners(selectorId, false);
        }
        finally
        {
            microflowStrategy.cleanup(selectorId);
        }
    }

    @Override
    @ManagedOperation(description = "Cancel a running MicroFlow")
    @ManagedOperationParameter(name = "selectorId", description = "Selector ID for the running MicroFlow")
    public synchronized void cancelFlow(String selectorId)
    {
        logger.debug("Cancelling runners for selectorId={}", selectorId);
        // Stops with cancel set and, unlike stopFlow, does not call microflowStrategy.cleanup.
        stopRunners(selectorId, true);
    }

    @ManagedAttribute(description = "Active MicroFlow runners")
    public Map<String, List<MicroFlowRunner>> getMicroFlowRunners()
    {
        // Builds a fresh map holding only the runners, without their futures, for the JMX
        // attribute.
        Map<String, List<MicroFlowRunner>> runners = new HashMap<String, List<MicroFlowRunner>>();
        for (String key : registeredRunners.keySet())
        {
            List<MicroFlowRunner> runnerList = new ArrayList<MicroFlowRunner>();
            for (MicroFlowRunnerRegistration executingRunner : registeredRunners.get(key))
            {
                runnerList.add(executingRunner.runner);
            }
            runners.put(key, runnerList);
        }
        return runners;
    }

    private List<MicroFlowRunnerRegistration> startRunners(List<MicroFlowRunner> runners)
    {
        List<MicroFlowRunnerRegistration> registeredRunners = new ArrayList<MicroFlowRunnerRegistration>();
        for (MicroFlowRunner runner : runners)
        {
            // submit yields a Future<Integer>, whose value is the microbatch count summed later in
            // stopRunners.
            MicroFlowRunnerRegistration registeredRunner = new MicroFlowRunnerRegistration(runner, executor.submit(runner));
            registeredRunners.add(registeredRunner);
        }
        return registeredRunners;
    }

    private void stopRunners(String selectorId, boolean cancel)
    {
        // Removing first means a selector is stopped once; a repeated stop or cancel finds null
        // and does nothing.
        List<MicroFlowRunnerRegistration> runners = registeredRunners.remove(selectorId);
        if (runners != null)
        {

            logger.debug("Stopping {} runners, cancel={}", runners.size(), cancel);
            // All runners are signalled before any is awaited, so they wind down in parallel
            // rather than one after another.
            for (MicroFlowRunnerRegistration executingRunner : runners)
            {
                executingRunner.runner.stop(cancel);
            }

            long count = 0;
            for (MicroFlowRunnerRegistration executingRunner : runners)
            {
                try
                {
                    // Blocks until each runner returns; for example, three runners returning 4, 0
                    // and 7 give a count of 11.
                    count += executingRunner.future.get();
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag so code further up can see it; the loop still
                    // visits the remaining futures.
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException e)
                {
                    // A failed runner adds nothing to the count and its cause is only logged at
                    // debug level.
                    logger.debug("Exception during execution", e.getCause());
                }
            }

            logger.debug("Executed {} microbatches", count);
        }
    }

    private List<MicroFlowRunner> createRunners(String selectorId, MicroFlowStartRequest startRequest, int runnerCount) throws MicroFlowException,
        ValidationException
    {
        List<MicroFlowRunner> runners = new ArrayList<MicroFlowRunner>();

        // Each runner gets its own receiver, sender and process; none are shared between runners.
        for (int x = 0; x < runnerCount; x++)
        {
            MicroFlowRequestReceiver receiver = microFlowMessageFactory.createRequestReceiver(selectorId);
            MicroFlowResponseSender sender = microFlowMessageFactory.createResponseSender(selectorId);
            MicroFlowProcess process = processBuilder.createMicroFlowProcess(startRequest);
            // Stamps the process with the local node id, read from the cluster manager at this
            // point.
            process.setRuntimeAgentId(clusterNodeManager.getClusterNode().getId());

            MicroFlowRunner runner = new MicroFlowRunner(receiver, sender, process);

            runners.add(runner);
        }

        return runners;
    }

    /**
     * startFlow passes its selectorId as correlationId, so the shared counter is per selector.
     */
    private int getRunnerCount(String correlationId, MicroFlowStartRequest startRequest)
    {
        // Determine if we should get runners on this node
        int runnerCount = isInNodeList(startRequest.getNodes()) ? calculateNumRunners(startRequest.getServerId(),
            startRequest.getNumInstances()) : 0;

        // A shared counter limits how many nodes start runners.
        if (runnerCount > 0)
        {
        	// The counter is looked up by name, so every node handling the same selector reaches
        	// the same distributed value.
        	DistributedAtomicLong nodeCount = distributedCollectionFactory.createAtomicLong("microflow_count_" + correlationId);
            // Adding 1 turns the decremented value back into the value before this node's
            // decrement. With the counter at 2, the first node gets 2, the second 1, and the third
            // 0, so it starts no runners. Only as many nodes as the counter's starting value will
            // run.
            long nodeNumber = nodeCount.decrementAndGet() + 1;
            if (nodeNumber <= 0)
            {
                runnerCount = 0;
            }
            else
            {
                logger.debug("Starting " + runnerCount + " runners on node #" + nodeNumber);
            }
        }
        return runnerCount;
    }

    private boolean isInNodeList(Set<String> nodes)
    {
        // A null node set means every node qualifies.
        return ((nodes == null) || nodes.contains(clusterNodeManager.getClusterNode().getId()));
    }

    /**
     * Returns the number of runners that should be created on the local server.
     * 
     * @param requestServerId
     *            The serverID from the start request
     * @param numInstances
     *            The number of instances requested to be started
     * @return The number of instances that should be created on the local server.
     */
    private int calculateNumRunners(String requestServerId, int numInstances)
    {
        // Servers other than the requesting one use numInstances unchanged.
        int numRunners = numInstances;

        double multiplier = microFlowConfigProvider.getMultiplier();

        // Only change numRunners if the start request occurred on this server.
        if (serverId.equals(requestServerId))
        {
            // A negative multiplier is the only way to start no runners on the requesting server.
            if (multiplier < 0)
            {
                numRunners = 0;
            }
            else
            {
                // For example, 5 instances with multiplier 0.5 gives 2.5, floored to 2.
                double value = numRunners * multiplier;
                numRunners = (int) Math.floor(value);
                // Rounds a zero result up to one, so 1 instance at 0.5, or any count with
                // multiplier 0, still starts one runner.
                numRunners = (numRunners == 0) ? 1 : numRunners;
            }
        }

        logger.debug("Creating {} runners using multiplier {} on server {} from request server {}", numRunners, multiplier, serverId, requestServerId);

        return numRunners;
    }

    /**
     * Pairs a runner with its future so stopRunners can both signal the runner and collect its
     * count.
     */
    private class MicroFlowRunnerRegistration
    {
        MicroFlowRunner runner;
        Future<Integer> future;

        MicroFlowRunnerRegistration(MicroFlowRunner runner, Future<Integer> future)
        {
            this.runner = runner;
            this.future = future;
        }
    }
}

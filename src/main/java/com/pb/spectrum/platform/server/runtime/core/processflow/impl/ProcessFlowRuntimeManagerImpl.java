/*
 * Runs process flows and keeps a registry of activities. A submit either looks up an exposed
 * definition or takes one directly. It records the flow through the transaction provider and
 * builds a ProcessFlow with ProcessFlowBuilder. The flow is then tracked by process id, its
 * notifications are registered, and it is handed to a cached thread pool; the caller gets back the
 * id and process number. start must run before any submit, because it creates the output
 * directory, gives the factory the executor and installs a listener that drops completed flows.
 * stop aborts tracked flows, shuts the pool down and unregisters every activity.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.g1.cdq.util.ConcurrentUtil;
import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.lifecycle.Lifecycle;
import com.pb.spectrum.platform.server.common.CommonConfiguration;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeManager;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityNotFoundException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityRegistration;
import com.pb.spectrum.platform.server.config.api.processflow.DataflowActivityRegistrationFactory;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ActivityEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowEvent;
import com.pb.spectrum.platform.server.runtime.api.processflow.event.ProcessFlowListener;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlow;
import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ProcessFlowFactory;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessFlowSubmitInfo;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;

public class ProcessFlowRuntimeManagerImpl implements ProcessFlowRuntimeManager, Lifecycle {
    private static final Logger logger = LoggerFactory.getLogger(ProcessFlowRuntimeManager.class);
    private static final String PROCESS_FLOW_THREAD_NAME = "ProcessFlow";

    private ProcessFlowFactory pfFactory;
    private ClusterNodeManager clusterNodeManager;
    private ProcessFlowTransactionProvider processFlowTransactionProvider;
    private ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager = null;
    private ProcessFlowNotificationDispatcher notificationDispatcher;
    private ExposureConfigurationProvider exposureConfigurationProvider;
    private DataflowActivityRegistrationFactory dataflowActivityRegistrationFactory;
    private CommonConfiguration configuration;
    private ClusterInfo clusterInfo;

    /**
     * Registered activities, keyed by getKey, so the key is the type alone or the type, a dot and
     * the name.
     */
    private Map<String, ActivityRegistration> activities = new HashMap<>();

    /**
     * Flows that have been submitted but have not yet completed. Entries are added in
     * executeProcessFlow and removed by the completion listener installed in start; code that
     * copies or reads it synchronizes on the map itself.
     */
    private final Map<String, ProcessFlow> processIdToProcessFlowMap = Collections.synchronizedMap(new HashMap<>());
    private File outputDir;
    /**
     * Created with the instance and shared with pfFactory in start; executeProcessFlow submits
     * every flow to this pool.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(PROCESS_FLOW_THREAD_NAME));

    public void setClusterNodeManager(ClusterNodeManager clusterNodeManager) {
        this.clusterNodeManager = clusterNodeManager;
    }

    public void setClusterInfo(ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider processFlowTransactionProvider) {
        this.processFlowTransactionProvider = processFlowTransactionProvider;
    }

    public void setDataflowActivityRegistrationFactory(DataflowActivityRegistrationFactory dataflowActivityRegistrationFactory) {
        this.dataflowActivityRegistrationFactory = dataflowActivityRegistrationFactory;
    }

    public void setProcessFlowFactory(ProcessFlowFactory factory) {
        this.pfFactory = factory;
    }

    public void setProcessFlowStatusRuntimeManager(ProcessFlowStatusRuntimeManager mgr) {
        this.processFlowStatusRuntimeManager = mgr;
    }

    public void setNotificationDispatcher(ProcessFlowNotificationDispatcher dispatcher) {
        this.notificationDispatcher = dispatcher;
    }

    public void setExposureConfigurationProvider(ExposureConfigurationProvider exposureConfigurationProvider) {
        this.exposureConfigurationProvider = exposureConfigurationProvider;
    }

    public void setConfiguration(CommonConfiguration configuration) {
        this.configuration = configuration;
    }

    public void start() {
        // A failure to create the directory is only logged, and start carries on with the same
        // path.
        outputDir = new File(configuration.getTmpDir(), "pflow");
        if (!outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                logger.warn("Could not create process flow output dir: {}", outputDir.getAbsolutePath());
            }
        }
        // The factory gets the same pool, so work it schedules for flows built later runs
        // alongside the flows themselves.
        this.pfFactory.setExecutor(executor);
        this.processFlowStatusRuntimeManager.addProcessFlowListener(new ProcessFlowListener() {
            @Override
            public void processFlowStateChanged(ProcessFlowEvent evt) {
                // Only completion matters here: removing the flow keeps the map limited to live
                // flows, which stopProcessFlow and abortProcessFlows rely on.
                if (evt instanceof ProcessFlowCompletedEvent) {
                    notificationDispatcher.unregister(evt.getProcessId());
                    processIdToProcessFlowMap.remove(evt.getProcessId());
                }
            }

            @Override
            public void activityStateChanged(ActivityEvent evt) { }

        });
        logger.info("Started");
    }

    public void stop() {
        // Tracked flows are aborted before the pool is shut down.
        abortProcessFlows();
        ConcurrentUtil.shutdown(executor);
        // The values are copied because unregister removes entries from activities; iterating the
        // live map while removing would throw ConcurrentModificationException.
        Collection<ActivityRegistration> activityRegistrations= new ArrayList<>(activities.values());
        for ( ActivityRegistration activityRegistration : activityRegistrations) {
            unregister(activityRegistration.getMetadata().getName(), activityRegistration.getMetadata().getType());
        }
        logger.info("Stopped");
    }

    @Override
    @PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'EXECUTE')")
    public ProcessFlowSubmitInfo submitProcessFlow(final String processId, ProcessflowSettings processflowSettings) {
        try {
            // A missing or unexposed id becomes ProcessFlowRuntimeException; every other
            // exception, including a ProcessFlowRuntimeException thrown by executeProcessFlow, is
            // wrapped in SpectrumRuntimeException.
            ProcessFlowVersionDefinition def = exposureConfigurationProvider.getExposedEntity(processId, EntityType.ProcessFlow);
            return executeProcessFlow(def, processflowSettings);

        } catch (ExposedEntityNotFoundException e) {
            throw new ProcessFlowRuntimeException("Process Flow [" + processId + "] does not exist or is not exposed");
        }  catch (Exception e) {
            throw new SpectrumRuntimeException(e);
        }
    }


    @PreAuthorize("hasPermission(#definition.name, 'Platform.ProcessFlow', 'EXECUTE')")
    synchronized public ProcessFlowSubmitInfo submitProcessFlowDefinition(ProcessFlowVersionDefinition definition) {
        if (definition == null) {
            throw new IllegalArgumentException("Cannot start a null process flow");
        }
        // Definitions submitted directly run with null settings.
        return executeProcessFlow(definition, null);
    }


    private synchronized ProcessFlowSubmitInfo executeProcessFlow(ProcessFlowVersionDefinition definition, ProcessflowSettings processflowSettings) {

        final String ANONYMOUS_PF_DEFINITION_ID = "PF-";
        try {
            if (definition == null) {
                throw new IllegalArgumentException("Cannot start a null process flow");
            }
            // A fresh random UUID is the process id for both the transaction record and the built
            // flow.
            String processId = UUID.randomUUID().toString();

            // generate a temp-id if PF was executed on-the-fly without definition name
            String definitionName = definition.getName();
            // A null or empty name is replaced on the caller's definition object with "PF-"
            // followed by the new UUID.
            if (definitionName == null || definitionName.length() == 0) {
                definition.setName(ANONYMOUS_PF_DEFINITION_ID + processId);
            }
            // The record is created before the flow is built, because the status read below
            // expects it to exist.
            processFlowTransactionProvider.createProcessFlow(processId, definition.getName(), clusterNodeManager.getClusterNode().getId(), definition);

            ProcessFlowBuilder builder = createProcessFlowBuilder(processId, definition, getCurrentUser());
            builder.setOutputDir(outputDir);
            ProcessFlow pf = builder.createProcessFlow(processflowSettings);
            // The flow goes into the map before it is submitted, so stopProcessFlow can find it as
            // soon as it starts running.
            processIdToProcessFlowMap.put(pf.getProcessId(), pf);
            notificationDispatcher.register(pf.getProcessId(), definition.getNotifications());

            // The process number comes from the status the transaction provider holds for this id.
            int pflowNum = processFlowTransactionProvider.getProcessFlowStatus(pf.getProcessId()).getProcessNum();
            ProcessFlowSubmitInfo info = new ProcessFlowSubmitInfo(pf.getProcessId(), pflowNum);
            info.setRuntimeHostname(clusterInfo.getRuntimeAddress());
            info.setRuntimePort(clusterInfo.getRuntimePort());

            // Submitting is the last step; the returned Future is discarded, so failures inside
            // the flow do not reach this caller.
            executor.submit(pf);
            return info;
        } catch (ProcessFlowTransactionException e) {
            throw new ProcessFlowRuntimeException(e);
        }
    }
    /**
     *
     * @param id process flow id
     * @param pollInterval polling frequency
     * @param timeoutInMillis time to wait before timing out
     */
    @Override
    public void waitForProcessFlow(String id, long pollInterval,  long timeoutInMillis){
        // A timeout of zero or less means no deadline, and the loop runs until a terminal state is
        // seen.
        long timeout = timeoutInMillis > 0 ? System.currentTimeMillis() + timeoutInMillis : 0;
        // The first sleep is always 600 ms, whatever pollInterval is.
        long progressiveInterval = 600;
        while(timeout <= 0 || System.currentTimeMillis() <= timeout) {
            try {
               // An interrupt is printed and polling continues; the thread's interrupt flag stays
               // cleared.
               Thread.sleep(progressiveInterval);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            String status = getState(id);
            //Start from lower value progressively increasing the time to save some cycles
            progressiveInterval = progressiveInterval >= pollInterval ? pollInterval :  (long)(progressiveInterval * 1.25);
            // Any of these four states ends the wait; reaching the deadline also returns normally,
            // with no sign of which case happened.
            if ("failed".equals(status) || "succeeded".equals(status) || "completed".equals(status) || "cancelled".equals(status)) {
                break;
            }
        }
    }

    /**
     *
     * @param processId id of the running process flow.
     */
    @PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'EXECUTE')")
    public void stopProcessFlow(final String processId) {
        try {
            ProcessFlow pf;
            // An unknown id, including one whose flow has already completed and been removed,
            // makes this call a no-op.
            synchronized (processIdToProcessFlowMap) {
                pf = processIdToProcessFlowMap.get(processId);
            }
            if (pf != null) {
                pf.stop(getCurrentUser());
            }
        } catch (final RuntimeException e) {
            // The exception is logged only at debug level and then rethrown to the caller.
            logger.debug("Error occurred stopping process flow " + processId, e);
            throw e;
        }
    }

    public Collection<FileResource> getClientFiles(String processId) {
        return processFlowStatusRuntimeManager.getClientFiles(processId);
    }

    public String getState(String processId) {
        return processFlowStatusRuntimeManager.getState(processId);
    }

    private void abortProcessFlows() {
        Map<String, ProcessFlow> localMap;
        // The map is copied under its lock so that abort calls run without holding it while the
        // completion listener may remove entries.
        synchronized (processIdToProcessFlowMap) {
           localMap = new HashMap<>(processIdToProcessFlowMap);
        }
        for (ProcessFlow flow : localMap.values()) {
            flow.abort("Process flow aborted on server shutdown");
        }
    }

    /**
     * The output directory is not set here; executeProcessFlow sets it on the returned builder.
     */
    private ProcessFlowBuilder createProcessFlowBuilder(String processId, ProcessFlowVersionDefinition definition, String user) {
        ProcessFlowBuilder builder = new ProcessFlowBuilder(processFlowStatusRuntimeManager);
        builder.setProcessFlowFactory(pfFactory);
        builder.setProcessId(processId);
        builder.setDefinition(definition);
        builder.setUser(user);
        return builder;
    }

    private String getCurrentUser() {
        return SecurityHelper.getInstance().getLoggedInUsername();
    }

    /**
     * Unlike the other register, this one silently replaces any registration with the same key.
     */
    public void register(DataflowVersionDefinition dataflowVersionDefinition) {
        ActivityRegistration activityRegistration = dataflowActivityRegistrationFactory.createRegistration(dataflowVersionDefinition);
        ActivityMetadata activity = activityRegistration.getMetadata();
        logger.debug("Registering {}", activity.getType());
        String key = getKey(activity.getName(), activity.getType());
        this.activities.put(key, activityRegistration);
    }

    @Override
    public void register(ActivityRegistration activityRegistration, boolean isUpdate) {
        ActivityMetadata activity = activityRegistration.getMetadata();
        logger.debug("Registering " + activity.getType());
        String key = getKey(activity.getName(), activity.getType());
        // A duplicate key is rejected whatever isUpdate says, because the flag is not read.
        if (this.activities.containsKey(key)) {
            throw new ProcessFlowRuntimeException("Activity already exists type=" + activity.getType() + " name=" + activity.getName());
        }

        this.activities.put(getKey(activity.getName(), activity.getType()), activityRegistration);
    }

    @Override
    public synchronized void unregister(String activityName, String activityType) {
        logger.debug("Unregistering " + activityName);
        String key = getKey(activityName, activityType);
        this.activities.remove(key);
    }

    private String getKey(String activityName, String activityType) {
        // For example, type "T" with name "N" gives "T.N", and type "T" with a null name gives
        // "T"; a null type becomes the text "null" by string concatenation.
        return activityType + (activityName != null ? "." + activityName : "");
    }

    @Override
    public ActivityMetadata getActivity(String name, String type) {
        ActivityRegistration registration = this.activities.get(getKey(name, type));
        return registration != null ? registration.getMetadata() : null;
    }

    @Override
    public Collection<ActivityMetadata> listAllActivities() {
        // A new list is built on each call, in the HashMap's iteration order.
        List<ActivityMetadata> metadatas = new ArrayList<>();
        for(ActivityRegistration registration: this.activities.values()) {
            metadatas.add(registration.getMetadata());
        }
        return metadatas;
    }

    public void initialize() {
        try {
            // Process flow records tied to this cluster node's id are cleaned up through the
            // transaction provider, and any failure is rethrown unchecked.
            processFlowTransactionProvider.cleanupProcessFlows(clusterNodeManager.getClusterNode().getId());
        }
        catch (ProcessFlowTransactionException e) {
            throw new ProcessFlowRuntimeException(e);
        }
    }

    public void deinitialize() {
    }

    @Override
    public ActivityRegistration getRegistration(String name, String type) {
        // Returns null when no activity is registered under the key.
        return activities.get(getKey(name, type));
    }


}

package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.StageRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.DataflowStatisticsMonitor;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A process unit that can be run, deployed remotely, etc.
 */
public interface Dataflow
{

    public void setRunMode(RunMode runMode);

    /**
     * Sets a context value for this Dataflow.
     *
     * @param key   The key for the context value
     * @param value The context value
     * @return The previous context value for key
     */
    public String setContextValue(String key, String value);

    public String getId();

    public void visit(List<StageContextVisitor> visitors)
        throws Exception;

    public void visit(StageContextVisitor visitor)
        throws Exception;

    public void initialize();

    public void cleanup();

    public void run(Map<String, String> options);

    public boolean abort()
        throws Exception;

    public void setRemote(boolean remote);

    /**
     * Retrieves a Stage executor associated with the passed ID
     *
     * @param stageId The Stage id associated with the stage
     * @return Stage The Stage associated with stageId id
     */
    public Collection<StageRunner> getStage(String stageId);

    /**
     * Retrieves all stages for this dataflow.
     * @return a collection of all stages within this dataflow.
     */
    public Collection<StageRunner> getStages();

    /**
     * Retrieves a Channel associated with the passed ID
     *
     * @param id The Channel id associated with the channel
     * @return The Channel associated with the passed id
     */
    public Channel getChannel(String id);

    /**
     * This method must be called by the runnable. Outside   of this class, this method should only be used for
     * running sub-dataflows. Use {@link com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess}
     *
     */
    public void run();

    /**
     * Called when the Dataflow handles an unhandled exception from a stage.  This method can be called from any Stage
     * running
     *
     * @param stageId The id of the stage that threw the exception
     * @param e       The exception that was thrown
     */
    public void exceptionThrown(String stageId, Throwable e);
    
    /**
     * Called when the Dataflow handles an unhandled exception from a stage.  This method can be called from any Stage
     * running
     *
     * @param stageId The id of the stage that threw the exception
     * @param currentData The store which the stage currently processing
     * @param e       The exception that was thrown
     */
    public void exceptionThrown(String stageId, DataMap currentData, Throwable e);

    /**
     * Retrieves the context value associated with the passed key
     *
     * @param key The key whose value to retrieve
     * @return The context value associated with key
     */
    public String getContextValue(String key);

    /**
     * Gets context values associated with this dataflow.
     * @return the context values associated with this dataflow.
     */
    public Map<String,Object> getContextValues();

    public DataflowStatisticsMonitor getStatisticsMonitor();

    public RunMode getRunMode();
    
    
    /**
     * Gets the parent dataflow 
     * @return the parent dataflow
     */
    public Dataflow getParent();
    
    /**
     * Sets the parent dataflow.
     * 
     * @param parent the parent dataflow
     */
    public void setParent(Dataflow parent);
    
    public void checkIfHanging();
}

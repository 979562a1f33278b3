package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageContext;
import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.StageStatisticsMonitor;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.Map;

/**
 *
 * StageContext used internally by the engine
 *
 */
public interface ServerStageContext extends StageContext
{
    public static final String TABLESPACE_ID = "spectrum.dataflow.runtime.reporting.tablespaceid";

    /**
     * This method returns the dataflow to which the Stage belongs. Other Stages can use thjs for interacting with the
     * dataflow.
     *
     * @return Dataflow The dataflow to which the Stage belongs.
     */
    public Dataflow getDataflow();

    /**
     * Return the Stage statistics associated with the Stage executed
     *
     * @return StageStatistics
     */
    public StageStatisticsMonitor getStatistics();

    /**
     * Initialize statistics for this stage
     */
    public void initializeStatistics();

    /**
     * Adds a framework object to the context.  This object could be used by decorators and
     * other visitors that act in the same VM as the server code
     *
     * @param iface The interface class the instance implements
     * @param instance The implementation instance
     */
    <T> void registerInterface( Class<? extends T> iface, T instance );
    
    /**
     * Replaces a framework object
     * 
     * @param cls The class that the instance must equal
     * @param newInstance The instance to replace the existing instance
     */
    <T> void replaceInterface( Class<? extends T> cls, T newInstance );

    @Override
    public Map<String,String> getOptions();


    public StageRegistration getDescriptor();

    /**
     * This method is used to set options for a stage prior to stage initialization.  It leaves stageOption
     * unchanged making it possible to replace the runtime set with the original set.
     * @param name The name of the option
     * @param value The value of the option
     */
    void setRuntimeOption(String name, String value);

    /**
     * This method sets the options for a stage prior to stage initialization.
     */
    void setStaticOptions( Map<String, String> setting );
  /**
   * Prepares the stage and the context for execution
   */
  void initialize();

  /**
   * Cleans up the stage and context after execution
   */
  void cleanup();

    /**
   * Registers a schemaFieldList in the map.
   * @param key The keyname of the value.
   * @param value The value to set.
   * @return String The value that was replaced.
   */
    public String set(String key, String value);

    public void set(Map keyValues);

  /**
   * Gets all the values in the map.
   * @return Map The map of all values.
   */
    public Map getAll();

    void closeOutputs();

    /**
     * Adds an input port proxy using the specified schemaFieldList location.
     *
     * @param index The location of the port in the list of proxies.
     * @param port The input port.
     */
    void addInputPortProxy(int index, InputPortProxy port);

    /**
     * Adds an input port proxy using the specified name.
     *
     * @param name The name of the port.
     * @param port The input port.
     */
    void addInputPortProxy(String name, InputPortProxy port);

    /**
     * Removes input port proxy using the specified schemaFieldList location.
     *
     * @param index The location of the port in the list of proxies.
     * @param backPort The class that the instances must equal.
     */
    void removeInputPortProxy(int index, Class<? extends InputPortProxy> backPort);

    /**
     * Removes input port proxy using the specified schemaFieldList name.
     *
     * @param name The name of the port.
     * @param backPort The class that the instances must equal.
     */
    void removeInputPortProxy(String name, Class<? extends InputPortProxy> backPort);

    /**
     * Adds an output port proxy using the specified schemaFieldList location.
     *
     * @param index The location of the port in the list of proxies.
     * @param port The output port.
     */
    void addOutputPortProxy(int index, OutputPortProxy port);

    /**
     * Adds an output port proxy using the specified name.
     *
     * @param name The name of the port.
     * @param port The output port.
     */
    void addOutputPortProxy(String name, OutputPortProxy port);

    /**
     * Removes output port proxy using the specified schemaFieldList location.
     *
     * @param index The location of the port in the list of proxies.
     * @param backPort The class that the instances must equal.
     */
    void removeOutputPortProxy(int index, Class<? extends OutputPortProxy> backPort);
    
    /**
     * Removes output port proxy using the specified name.
     *
     * @param name The name of the port.
     * @param backPort The class that the instances must equal.
     */
    void removeOutputPortProxy(String name, Class<? extends OutputPortProxy> backPort);

    /**
     * Sets the settings object associated with the context.
     * 
     * @param settings The settings object associated with the context
     */
    public void setSettings( Settings settings );

    public RunMode getRunMode();

  public boolean isResourceBundlesEnabled();

  void exceptionThrown( Throwable th );

  void setLastDataRead( DataMap data );

  public String getStageId();

    public void setMonitor(Monitor monitor);

    public void startMonitor();

    public void stopMonitor();

  void setNamespace( Namespace namespace );

  Namespace getNamespace();

    public void setStageClassLoader(ClassLoader classLoader);
    
    public ClassLoader getStageClassLoader();    
    
    /**
     * Set all values of multiInstanceContextHash to this ServerStageContext.
     * This function is only for Multi-Instance
     */
    public void setMultiInstanceContext(Map multiInstacneContextHash);

    void setCancelled( boolean b );
}

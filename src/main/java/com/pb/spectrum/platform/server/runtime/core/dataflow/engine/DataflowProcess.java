package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.List;
import java.util.Map;

/**
 * This class represents a dataflow instance bound to a process id.
 */
public interface DataflowProcess extends Runnable, Visitable<StageContextVisitor>
{
  /**
   * The dataflow id that is associated with this dataflow process
   * @return the id
   */
  String getDataflowId();

  /**
   * The id associated with the dataflow process
   * @return the id
   */
  String getProcessId();

  /**
   * The dataflow associated with this process
   * @return The dataflow
   */
  Dataflow getDataflow();

  /**
   * Sets the parent dataflow for this process.  This should be called at the end
   * of the constructor because the dataflow is created at the same time as the process
   * 
   * @param dataflow the parent dataflow
   */
  public void setParentDataflow( Dataflow dataflow );

  /**
   * Gets the parent dataflow 
   * @return the parent dataflow
   */
  public Dataflow getParentDataflow();

  /**
   * Adds a comment string to the run history
   * @param comment The comment to be added
   */
  void addComment( String comment );

  /**
   * Gets the run-time comments added to the dataflow via {@link #addComment(java.lang.String)}
   * @return all comments added to the dataflow
   */
  List<String> getComments();

  /**
   * Sets the run mode on the dataflow.  The run mode represents the mode the dataflow
   * is running in.
   *
   * @param runMode The mode the dataflow is running in
   */
  public void setRunMode( RunMode runMode );

  /**
   * Sets the user on the dataflow.  The user can be used by Stages during execution.
   *
   * @param user The username
   */
  void setUser( String user );

  /**
   * Gets the event dispatcher issuing events for the dataflow
   * @return the event dispatcher
   */
  ProductEventRuntimePublisher getEventDispatcher();

  /**
   * Passes a context value down to all executors. 
   * 
   * @param name The key of the context setting
   * @param value The context setting 
   */
  public void addContextValue( String name, String value );

  public void setTopLevelProcess(boolean value);
  public boolean isTopLevelProcess();
  /**
   * Executes the process with the current run mode
   */
  @Override
  public void run();

  /**
   * Executes the process with the specified run mode and the specified execution options.
   *
   * @param runMode The mode the dataflow is running in
   * @param executionOptions The user specified options used during execution
   */
  void run( RunMode runMode, Map<String,String> executionOptions );

  /**
   * Cancels the process. This is typically done by an external controller, for example a user,
   * and not because of some internal error.
   *
   * The reason is passed along to cancellation event recipients.
   * @param reason The reason passed along to recipients
   */
  public void cancel( String reason )
      throws Exception;

  /**
   * Marks the process as failed. This is done when some internal error occurs, like a stage throwing an exception.
   * @param reason The reason passed along to recipients.
   */
  public void fail( String reason )
      throws Exception;

  /**
   * Adds a post build visitor to the dataflow process.
   * @param visitor The visitor to be added to the process
   */
  public void addPostBuildVisitor( StageContextVisitor visitor );

  /**
   * Immediately executes the post build visitors on all the StageContexts
   * @throws Exception if any exception occurs during the execution
   */
  public void postBuild()
      throws Exception;

  /**
   * Adds a pre execution visitor to the dataflow process.  This visitor
   * will be run after the the dataflow is built and before the first
   * stage is executed.
   * @param visitor the visitor
   */
  public void addPreExecuteVisitor( StageContextVisitor visitor );
  
  /**
   * Apply the specified visitor to the stage contexts and their nested contexts such as splitter
   * 
   * @param visitor The visitor to be applied 
   */
  @Override
  public void accept( StageContextVisitor visitor )
      throws Exception;

  /**
   * Registers an event listener for a specific type of event
   * @param listener The event listener
   * @param clazz The type of event
   */
  public void registerListener( EventListener listener, Class clazz );

    /**
     * Return the setting.
     *
     * @param name name of setting
     * @return setting
     */
    public String getSetting(String name);

  DataflowProcessState getState();

  void setRemote( boolean b );
}

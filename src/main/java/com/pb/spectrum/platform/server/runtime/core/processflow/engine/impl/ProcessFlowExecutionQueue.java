package com.pb.spectrum.platform.server.runtime.core.processflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.processflow.engine.ExecutionQueue;

import java.util.concurrent.ExecutorService;

/**
 * The execution queue.  Essentially just a wrapper for the thread pool.
 */
public class ProcessFlowExecutionQueue implements ExecutionQueue {

  private ExecutorService executor;
  
  /**
   * Constructor.
   * 
   * @param executor    Passed in as a constructor parameter.
   */
  public ProcessFlowExecutionQueue(ExecutorService executor) {
    this.executor = executor;
  }
  
  /**
   * {@inheritDoc}
   */
  public void startActivity(ActivityRunner activityRunner) {
    if (this.executor == null) {
      throw new IllegalStateException("Execution queue has not been started");
    }
    this.executor.submit(activityRunner);
  }


}

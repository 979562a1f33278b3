package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Queue;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.QueueException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Channel implementation that performs threaded data processing.
 *
 * <p>Corresponds to the Producer Consumer pattern.
 */
public class ActiveChannel extends ChannelSupport {

  static private Log log = LogFactory.getLog(ActiveChannel.class);

  private static final int WAIT_TIME = 100;

  protected Queue queue;

  protected List<ServerInputPort> inputPorts;
  protected List<ServerOutputPort> outputPorts;

  private volatile boolean closed = false;

  private volatile boolean aborted = false;

  private volatile int closures;

  /**
   * Constructs an ActiveChannel with the specified id and a QueueImpl for channel storage.
   *
   * @param id unique ID for this channel.
   */
  public ActiveChannel(String id) {
    this(id, new QueueImpl());
  }

  /**
   * Constructs an ActiveChannel with the specified id and storage.
   *
   * @param id unique ID for this channel.
   * @param queue the Queue to use for holding the data that flows through the channel
   */
  public ActiveChannel(String id, Queue queue) {
    super(id);
    this.queue = queue;
    inputPorts = new ArrayList<ServerInputPort>();
    outputPorts = new ArrayList<ServerOutputPort>();
  }

  /**
   * Read the DataMap from the channel.
   *
   * <p> This method will read the next DataMap from the channel, waiting
   * if necessary until one is available.
   *
   * @return the next DataMap from the channel
   * @throws InterruptedException if interrupted while waiting
   */
  public DataMap get() throws InterruptedException {
    try {
      DataMap data = (DataMap)queue.take();
      return data;
    }
    catch (QueueException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Inserts the DataMap into the channel.
   *
   * <p> This method will insert a DataMap into the channel, waiting if
   * necessary for sufficient space to become available in the channel.
   *
   * @param dataMap the DataMap to put into the channel
   * @return true if the DataMap was inserted successfully
   * @throws InterruptedException if interrupted while waiting
   */
  public boolean put(DataMap dataMap) throws InterruptedException {
    boolean isEndRow = (dataMap == ServerPort.END_ROW);
    if (!isEndRow) {
      startStages();
    }
    boolean dataWritten = false;
    while (!dataWritten && (!closed || isEndRow)) {
      try {
        dataWritten = queue.offer(dataMap, WAIT_TIME, TimeUnit.MILLISECONDS);
      }
      catch (QueueException e) {
        throw new RuntimeException(e);
      }
    }
    return dataWritten;
  }

  public void startStages() {
    synchronized (this) {
      List<ServerInputPort> ports = new ArrayList<ServerInputPort>(inputPorts);
      for (ServerInputPort inputPort : ports) {
        StageLifecycle stageLifecycle = inputPort.getStage();
        if (stageLifecycle != null) {
          stageLifecycle.start();
        }
      }
    }
  }
  /**
   * Create an output port for this channel.
   *
   * @return the newly created ServerOutputPort
   */
  public ServerOutputPort newOutputPort() {
    ServerOutputPort port = new ServerOutputPortImpl(this);
    outputPorts.add(port);
    return port;
  }

  public List<ServerOutputPort> getOutputPorts() {
    return Collections.unmodifiableList(outputPorts);
  }

  /**
   * Create an input port for this channel.
   *
   * @return the newly created ServerInputPort
   */
  public ServerInputPort newInputPort() {
    ServerInputPort port = new ServerInputPortImpl(this);
    inputPorts.add(port);
    return port;
  }

  public List<ServerInputPort> getInputPorts() {
    return Collections.unmodifiableList(inputPorts);
  }

  /**
   * Initializes the channel for use.
   */
  public void initialize() {
    try {
      queue.clear();
      closed = false;
      aborted = false;
      closures = 0;

      // The first input port uses the channel's transformer,
      // every further input port gets its own copy of it
      if (inputPorts != null && inputPorts.size() > 0 &&
          getChannelDataTransformer() != null) {
        int i = 0;
        for (ServerInputPort inputPort : inputPorts) {
          if ( i == 0 ) {
            inputPort.setFieldTransformerList(getChannelDataTransformer());
          } else {
            inputPort.setFieldTransformerList(getChannelDataTransformer().clone());
          }
          ++i;
        }
      }
    }
    catch (CloneNotSupportedException e) {
      throw new DataflowRuntimeException(e);
    }
  }

  /**
   * Aborts processing for this channel.
   *
   * <p>This method will close the channel and clear out and data
   * currently in the channel so that consuming stages are not allowed
   * to continue processing.</p>
   */
  public void abort() {
    if (!aborted) {
      aborted = true;
      closed = true;
      if (log.isTraceEnabled()) {
        log.trace("abort(): "+this);
      }
      for (ServerOutputPort outputPort : outputPorts) {
        outputPort.close();
      }
      queue.clear();
      closeChannel();
    }
  }

  /**
   * Close this channel.
   *
   * <p> This should be called when the port has finished writing
   * to the queue.  This won't actually close the channel until
   * all OutputPorts have shut down.
   */
  public synchronized void close() {
    if (!closed) {
      if ((++closures) == outputPorts.size()) {
        closed = true;
        closeChannel();
      }
    }
  }

  /**
   * Ends the data stream by writing the end row marker.
   *
   * <p>If no downstream stage is running afterwards, the outputs of the
   * downstream stages are closed.</p>
   */
  private void closeChannel() {
    try {
      put(ServerPort.END_ROW);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    finally {
      if (!isDownstreamStageRunning()) {
        closeDownstreamChannels();
      }
    }
  }

  private void closeDownstreamChannels() {
    for (ServerInputPort inputPort : inputPorts) {
      StageLifecycle stageLifecycle = inputPort.getStage();
      if (stageLifecycle != null) {
        stageLifecycle.closeOutputs();
      }
    }
  }
}

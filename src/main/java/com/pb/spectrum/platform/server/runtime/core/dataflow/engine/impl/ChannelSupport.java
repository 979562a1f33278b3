package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerException;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;

import java.util.List;
import java.util.Map;

/**
 * Base functionality for a Channel.
 *
 * 
 */
public abstract class ChannelSupport implements Channel {

  private String id;

  private ChannelFieldTransformer channelFieldTransformer;

  private ChannelFieldTransformer logicalChannelFieldTransformer;

  /**
   * Constructs a ChannelSupport with the specified id.
   *
   * @param id the id to create the channel for.
   */
  protected ChannelSupport(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public ChannelFieldTransformer getChannelDataTransformer() {
    return channelFieldTransformer;
  }

  public ChannelFieldTransformer getLogicalChannelDataTransformer() {
    return logicalChannelFieldTransformer;
  }

  public void appendFieldTransformerList(ChannelFieldTransformer transformerList) {
    if ( channelFieldTransformer == null ) {
      channelFieldTransformer = transformerList;
      // start an empty logical transformer for the same channel definition
      logicalChannelFieldTransformer = new ChannelFieldTransformer(transformerList.
          getChannelDefinitionId());
    }
    else {
      channelFieldTransformer.appendTransformers(transformerList);
    }

  }

  public void prependFieldTransformerList(ChannelFieldTransformer transformerList) {
    if ( channelFieldTransformer == null ) {
      channelFieldTransformer = transformerList;
      // start an empty logical transformer for the same channel definition
      logicalChannelFieldTransformer = new ChannelFieldTransformer(transformerList.
          getChannelDefinitionId());
    }
    else {
      channelFieldTransformer.prepend(transformerList);

      // add the logical transformers
      logicalChannelFieldTransformer.prepend(transformerList);
    }

  }

  /**
   * Transforms the values of the fields in the data map according to the channel and field transforms.
   *
   * @param data the data map
   */
  public void transformFields(Map data) {
    if ( data == null || channelFieldTransformer == null ) {
      return;
    }
    try {
      channelFieldTransformer.transform(data);
    }
    catch (FieldTransformerException e) {
      throw new DataflowRuntimeException(e);
    }
  }

  /**
   * Initializes the channel.
   */
  public void init() {
  }

  /**
   * Perform cleanup actions when a channel is being aborted.
   */

  public void abort() {
  }

  /**
   * End the use of this channel.
   *
   * <p> This should be called when the port has finished writing
   * to the queue.  This won't actually close the channel until
   * all OutputPorts have shut down.
   */
  public void close() {
  }

  /**
   * Get a ServerOutputPort so that data can flow into this channel.
   *
   * @return the newly created ServerOutputPort
   * @throws UnsupportedOperationException if no OutputPort defined for class
   */
  public ServerOutputPort newOutputPort() {
    throw new UnsupportedOperationException("No output port available for class "+getClass());
  }

  /**
   * Create a server input port so that data can be read from
   * this channel.
   *
   * @return the newly created ServerInputPort
   * @throws UnsupportedOperationException if no InputPort defined for class
   */
  public ServerInputPort newInputPort() {
    throw new UnsupportedOperationException("No input port available for class "+getClass());
  }

  protected boolean isDownstreamStageRunning() {
    List<ServerInputPort> inputPorts = getInputPorts();
    if (inputPorts != null) {
      for (ServerInputPort inputPort : inputPorts) {
        StageLifecycle stageLifecycle = inputPort.getStage();
        if (stageLifecycle != null && stageLifecycle.isStarted()) {
          return true;
        }
      }
    }
    return false;
  }
}

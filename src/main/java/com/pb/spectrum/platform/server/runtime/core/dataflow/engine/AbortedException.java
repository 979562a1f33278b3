package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

/**
 * The exception thrown when a write to a channel occurs after the OutputPorts have been closed
 */
@SuppressWarnings({"serial"})
public class AbortedException
  extends RuntimeException
{
  public AbortedException() {
    super("Attempt to write to a channel that has been closed");
  }
}

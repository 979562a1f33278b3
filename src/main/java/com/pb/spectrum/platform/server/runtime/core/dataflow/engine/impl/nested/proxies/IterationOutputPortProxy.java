/*
 * Passes writes and configuration straight to a wrapped output port, but ignores close until the
 * shared IterationSync reports it is closeable. This lets a close made at the end of one iteration
 * leave the downstream stream open for the next iteration. Stage and port id are stored locally
 * rather than forwarded, while the channel, schema and proxy lists come from the wrapped port.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.IterationSync;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IterationOutputPortProxy implements ServerOutputPort {

   private static final Log log = LogFactory.getLog(IterationOutputPortProxy.class);

   private final String name;

   private final ServerOutputPort outputPort;

   /**
    * Sync shared with the IterationInputPortProxy instances of the same iteration; its closeable
    * flag decides whether close reaches the wrapped port.
    */
   private final IterationSync iterationSync;

   private StageLifecycle stage;

   private String portId;

   public IterationOutputPortProxy(String name, ServerOutputPort outputPort, IterationSync iterationSync) {
      this.name = name;
      this.outputPort = outputPort;
      this.iterationSync = iterationSync;
   }

   @Override
   public void write(DataMap data) {
      // Rows pass through unchanged; grouping is done only on the input side.
      outputPort.write(data);
   }

   @Override
   public boolean isConnected() {
      return outputPort.isConnected();
   }

   @Override
   public void setSchema(Schema schema) {
      outputPort.setSchema(schema);
   }

   @Override
   public void initialize() {
      outputPort.initialize();
   }

   @Override
   public void close() {
      // The flag is false after each IterationInputPortProxy reset, so close reaches the wrapped
      // port only once the flag has been set true again.
      if (iterationSync.isCloseable()) {
         outputPort.close();
      }
   }

   @Override
   public Channel getChannel() {
      return outputPort.getChannel();
   }

   @Override
   public void addOutputPortProxy(int pos, OutputPortProxy proxy) {
      outputPort.addOutputPortProxy(pos, proxy);
   }

   @Override
   public void addOutputPortProxy(String id, OutputPortProxy proxy) {
      outputPort.addOutputPortProxy(id, proxy);
   }

   @Override
   public void removeOutputPortProxy(int pos, Class<? extends OutputPortProxy> proxyClass) {
      outputPort.removeOutputPortProxy(pos, proxyClass);
   }

   @Override
   public void removeOutputPortProxy(String id, Class<? extends OutputPortProxy> proxyClass) {

      outputPort.removeOutputPortProxy(id, proxyClass);
   }

   @Override
   public Schema getSchema() {
      return outputPort.getSchema();
   }

   @Override
   public StageLifecycle getStage() {
      // Returns the locally set stage, which may differ from the wrapped port's stage.
      return stage;
   }

   @Override
   public void setStage(StageLifecycle stage) {
      this.stage = stage;
   }

   @Override
   public String getPortId() {
      return portId;
   }

   @Override
   public void setPortId(String id) {
      portId = id;
   }
}

/*
 * Gives a wrapped input port a one-row lookahead. Peek reads one row ahead and keeps it, and the
 * next read returns that held row before reading the port again. Subclasses can push a row back
 * with setPeekedData. All other methods forward to the wrapped port.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Peekable;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.InputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;

public class PeekableInputProxy implements ServerInputPort, Peekable {

   private ServerInputPort inputPort;

   /**
    * At most one row is held, and null means none; a null from the wrapped port therefore cannot
    * be held, and a later peek reads the port again.
    */
   private DataMap peekedData;

   public PeekableInputProxy(ServerInputPort inputPort) {
      this.inputPort = inputPort;
   }

   @Override
   public void initialize() {
      inputPort.initialize();
   }

   @Override
   public void setFieldTransformerList(ChannelFieldTransformer fieldTransformerList) {
      inputPort.setFieldTransformerList(fieldTransformerList);
   }

   @Override
   public Channel getChannel() {
      return inputPort.getChannel();
   }

   @Override
   public void addInputPortProxy(int pos, InputPortProxy proxy) {
      inputPort.addInputPortProxy(pos, proxy);
   }

   @Override
   public void addInputPortProxy(String id, InputPortProxy proxy) {
      inputPort.addInputPortProxy(id, proxy);
   }

   @Override
   public void removeInputPortProxy(int pos, Class<InputPortProxy> proxyClass) {
      inputPort.removeInputPortProxy(pos, proxyClass);
   }

   @Override
   public void removeInputPortProxy(String id, Class<InputPortProxy> proxyClass) {
      inputPort.removeInputPortProxy(id, proxyClass);
   }

   @Override
   public String getPortId() {
      return inputPort.getPortId();
   }

   @Override
   public void setPortId(String id) {
      inputPort.setPortId(id);
   }

   @Override
   public StageLifecycle getStage() {
      return inputPort.getStage();
   }

   @Override
   public void setStage(StageLifecycle stage) {
      inputPort.setStage(stage);
   }

   public DataMap peek() {
      // Repeated peeks return the same held row without consuming more input.
      if (peekedData == null) {
         peekedData = inputPort.read();
      }

      return peekedData;
   }

   @Override
   public DataMap read() {
      DataMap data;

      if (peekedData != null) {
         data = peekedData;
         // Cleared so the held row is handed out exactly once.
         peekedData = null;
      } else {
         data = inputPort.read();
      }

      return data;
   }

   /**
    * Replaces any row already held; the replaced row is lost.
    */
   protected void setPeekedData(DataMap peekedData) {
      this.peekedData = peekedData;
   }
}

/*
 * Wraps an input port so that rows read on the first pass are kept in memory and can be replayed
 * after a reset. Until the first effective reset, read pulls each row from the wrapped port and
 * stores it. After that, read serves stored rows through an iterator and returns null once they
 * run out. Every other port method forwards to the wrapped port unchanged.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies;

import com.g1.cdq.util.rowcollector.RowCollection;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Resetable;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.InputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;

import java.util.Iterator;

public class BufferedInputPortProxy implements ServerInputPort, Resetable {

   private final ServerInputPort inputPort;

   /**
    * Holds every value read from the wrapped port, in read order, and is never cleared, so each
    * replay covers everything read before the first reset.
    */
   private final RowCollection bufferedData = new RowCollection(new DefaultDataMapFactory());

   /**
    * Null until a reset finds buffered rows; while it is null, reads go to the wrapped port, and
    * once it is set the wrapped port is never read again.
    */
   private Iterator<DataMap> iterator;

   public BufferedInputPortProxy(ServerInputPort inputPort) {
      this.inputPort = inputPort;
   }

   @Override
   public DataMap read() {
      DataMap data = null;

      if (iterator == null) {
         data = inputPort.read();
         // The value is added exactly as read, with no null check, so the value that ends the
         // input is passed to the buffer as well.
         bufferedData.add(data);
      } else if (iterator.hasNext()) {
         data = iterator.next();
      }

      return data;
   }

   @Override
   public void reset() {
      // With nothing buffered, reset leaves the iterator untouched, so a proxy that was never read
      // keeps reading live from the wrapped port.
      if (bufferedData.size() > 0) {
         // Each reset creates a fresh iterator, so every replay starts again from the first stored
         // row.
         iterator = bufferedData.iterator();
      }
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

}

/*
 * Splits the rows of a wrapped input port into runs of consecutive rows in the same group, and
 * returns null at each group boundary so the reader sees each run as its own input. The first row
 * read sets the current group. A row whose group differs is pushed back as peeked data through
 * PeekableInputProxy, becomes the new current group, and stops reading until reset. Reset
 * re-enables reading and marks the shared IterationSync as not closeable. Stage and port id are
 * kept here instead of being forwarded to the wrapped port.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.Resetable;
import com.g1.dcg.stage.nested.IterationField;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.DataMapIterationGroup;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.IterationGroup;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.IterationSync;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IterationInputPortProxy extends PeekableInputProxy implements Resetable {

   private static final Log log = LogFactory.getLog(IterationInputPortProxy.class);

   private final String name;

   private List<IterationField> groupFields;

   private IterationGroup currentGroup;

   private boolean iteratePerRecord;

   private boolean ignoreCase;

   private IterationSync iterationSync;

   /**
    * Set when a boundary row has been held back; while true, read returns null without touching
    * the port.
    */
   private boolean stopped = false;

   private StageLifecycle stage;

   private String portId;

   public IterationInputPortProxy(String name, ServerInputPort inputPort, List<IterationField> groupFields, boolean iteratePerRecord, boolean ignoreCase,
         IterationSync iterationSync) {
      super(inputPort);
      this.name = name;
      this.groupFields = groupFields;
      this.iteratePerRecord = iteratePerRecord;
      this.ignoreCase = ignoreCase;
      this.iterationSync = iterationSync;
   }

   @Override
   public void initialize() {
      // Clearing the group makes the next row read start a fresh group instead of being compared
      // with the last one.
      currentGroup = null;
      reset();
   }

   @Override
   public void reset() {
      stopped = false;
      // Marks the shared sync as not closeable at each start, which IterationOutputPortProxy.close
      // checks before closing its port.
      iterationSync.setCloseable(false);
   }

   @Override
   public DataMap read() {
      DataMap data = null;

      if (!stopped) {
         // Returns a row held back at the previous boundary first, before reading the port.
         data = super.read();

         if (data != null) {

            IterationGroup group = getIterationGroup(data);

            // Example with group keys A, A, B: the first two reads return the A rows, and the
            // third detects B, holds that row and returns null; after reset, the next read returns
            // the held B row, which now equals the current group.
            if (!currentGroup.equals(group)) {
               setCurrentGroup(group);
               // The boundary row is held rather than dropped, so it opens the next group.
               setPeekedData(data);
               data = null;
               stopped = true;
            }

         }
      }

      return data;
   }

   @Override
   public StageLifecycle getStage() {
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

   private IterationGroup getIterationGroup(DataMap data) {
      // With iteratePerRecord, each row builds its own DataMapIterationGroup; otherwise the group
      // is built from the configured fields, honouring ignoreCase.
      IterationGroup group = iteratePerRecord ? new DataMapIterationGroup(data) : new IterationGroup(groupFields, ignoreCase, data);

      // The first row since initialize adopts its own group, so the comparison in read matches and
      // that row is returned.
      if (currentGroup == null) {
         setCurrentGroup(group);
      }

      return group;
   }

   private void setCurrentGroup(IterationGroup group) {
      currentGroup = group;
      if (log.isDebugEnabled()) {
         log.debug(name + " - Found new iteration group (" + group + ")");
      }
   }

}

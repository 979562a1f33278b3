/*
 * Turns an output port into a sorted sink. Each written record is only buffered in a RowSorter,
 * and nothing reaches the underlying port until close. Close sorts the buffer, writes every row
 * downstream in order, then closes the port. The sorter is rebuilt in initialize from the stage's
 * Sortable settings, using cache sizes and compression only when the settings override the
 * defaults.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.g1.dcg.stage.sort.SortException;
import com.g1.dcg.stage.sort.Sortable;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;

import java.util.Iterator;

public class SorterOutputPortProxy extends OutputPortProxySupport {

   private RowSorterFactory rowSorterFactory;
   private Sortable sortable;
   private RowSorter rowSorter;


   public SorterOutputPortProxy(RowSorterFactory rowSorterFactory, Sortable sortable) {

      this.rowSorterFactory = rowSorterFactory;
      this.sortable = sortable;
   }

   @Override
   public void initialize() {

      super.initialize();
      if (sortable.isOverrideDefaultSorterConfiguration()) {
         rowSorter = rowSorterFactory.create(sortable.getSortColumns(), sortable.getInternalCacheSize(),
                  sortable.getExternalCacheSize(), sortable.isUseCompressedStream());
      } else {
         rowSorter = rowSorterFactory.create(sortable.getSortColumns());
      }
   }

   @Override
   public void write(DataMap map) {

      try {

         // Null maps are skipped rather than buffered.
         if (map != null) {
            rowSorter.add(map);
         }
      } catch (SortException e) {
         throw new DataflowRuntimeException(e);
      }
   }

   @Override
   public void close() {

      try {
         // flush the sorted rows downstream before closing
         rowSorter.sort();
         Iterator rowIterator = rowSorter.getRowIterator();
         while (rowIterator.hasNext()) {
            DataMap data = (DataMap) rowIterator.next();
            // Rows go straight to the parent write, so they are not added back into this sorter.
            super.write(data);
         }
         super.close();
      } catch (SortException e) {
         throw new DataflowRuntimeException(e);
      }
   }
}

/*
 * Turns an input port into a sorted stream. On the first read it pulls every record from the
 * underlying port into a RowSorter and sorts them, then hands them out one per read from the
 * sorter's iterator. The sorter is built in initialize from the stage's Sortable settings, so
 * initialize must run before read.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.g1.dcg.stage.sort.SortException;
import com.g1.dcg.stage.sort.Sortable;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.InputPortProxySupport;

import java.util.Iterator;

public class SorterInputPortProxy extends InputPortProxySupport {

   private RowSorterFactory rowSorterFactory;
   private Sortable sortable;
   private RowSorter rowSorter;
   private Iterator rowIterator;

   public SorterInputPortProxy(RowSorterFactory rowSorterFactory, Sortable sortable) {
      this.sortable = sortable;
      this.rowSorterFactory = rowSorterFactory;
   }

   @Override
   public void initialize() {

      super.initialize();

      rowIterator = null;
      // Cache sizes and compression are passed only when the settings override the default sorter
      // configuration; otherwise only the sort columns are given.
      if (sortable.isOverrideDefaultSorterConfiguration()) {
         rowSorter = rowSorterFactory.create(sortable.getSortColumns(), sortable.getInternalCacheSize(),
                  sortable.getExternalCacheSize(), sortable.isUseCompressedStream());
      } else {
         rowSorter = rowSorterFactory.create(sortable.getSortColumns());
      }
   }

   @Override
   public DataMap read() {
      try {
         // on the first read, drain and sort all incoming rows
         if (rowIterator == null) {
            DataMap data = null;
            while ((data = super.read()) != null) {
               rowSorter.add(data);
            }
            rowSorter.sort();
            rowIterator = rowSorter.getRowIterator();
         }
         // With an empty upstream the sorter sorts an empty set, so the first read returns null
         // just like an exhausted port.
         if (!rowIterator.hasNext()) {
            return null;
         }
         return (DataMap) rowIterator.next();
      } catch (SortException e) {
         // Sort failures reach the stage that reads the port as a DataflowRuntimeException.
         throw new DataflowRuntimeException(e);
      }
   }
}

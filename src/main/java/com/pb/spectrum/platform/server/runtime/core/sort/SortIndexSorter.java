/*
 * Declares a sort step and an iterator over the resulting SortIndex records.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.sort.SortException;

import java.util.Iterator;

public interface SortIndexSorter {
    void sort() throws SortException;

    Iterator<SortIndex> getSortIndexIterator();
}

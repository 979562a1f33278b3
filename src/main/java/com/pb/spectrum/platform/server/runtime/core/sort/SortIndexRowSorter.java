/*
 * Sorter that takes rows as keys plus encoded bytes and reports its row count.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.sort.SortException;

public interface SortIndexRowSorter extends SortIndexSorter {

    void add(Comparable[] keys, byte[] data) throws SortException;

    long getCount();
}

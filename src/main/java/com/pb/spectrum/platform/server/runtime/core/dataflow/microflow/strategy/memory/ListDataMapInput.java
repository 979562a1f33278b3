/*
 * Feeds a list of DataMap records to a reader one at a time through an iterator, with null marking
 * the end; the memory strategy wraps each response list in one to start a follow-up batch request.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.memory;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

import java.util.Iterator;
import java.util.List;

public class ListDataMapInput implements DataMapInput {

    /**
     * Null after close or when built from a null list, and read then returns null.
     */
    private Iterator<DataMap> iter;

    public ListDataMapInput(List<DataMap> data) {
        this.iter = data != null ? data.iterator() : null;
    }

    @Override
    public DataMap read() {
        return iter != null && iter.hasNext() ? iter.next() : null;
    }

    @Override
    public void close() {
        iter = null;
    }

}

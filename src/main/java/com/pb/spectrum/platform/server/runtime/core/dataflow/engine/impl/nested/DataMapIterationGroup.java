package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

import com.g1.dcg.stage.DataMap;

/**
 * The <code>DataMapIterationGroup</code> class is the IterationGroup used when
 * iterating per record: every row is a group of its own, so two groups are
 * equal only when they stand for the same row.
 */
public class DataMapIterationGroup extends IterationGroup {

    private final DataMap data;

    public DataMapIterationGroup(DataMap data) {
        super();
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return data == ((DataMapIterationGroup) o).data;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(data);
    }
}

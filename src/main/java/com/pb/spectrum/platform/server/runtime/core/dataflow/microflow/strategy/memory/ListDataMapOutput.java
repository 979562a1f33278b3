/*
 * Collects every written DataMap into an in-memory list tagged with the micro flow identifier, so
 * the memory response strategy can later place that list into a response payload.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.memory;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowIdentifier;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.util.ArrayList;
import java.util.List;

public class ListDataMapOutput implements DataMapOutput {

    private MicroFlowIdentifier identifier;
    private List<DataMap> data = new ArrayList<>();

    /**
     * Package-private, so only classes in this package, such as the memory strategy's output
     * factory, can create one.
     */
    ListDataMapOutput(MicroFlowIdentifier id) {
        identifier = id;
    }

    @Override
    public void write(DataMap dataMap) {
        this.data.add(dataMap);
    }


    @Override
    public void close() {
    }

    /**
     * Returns the live list rather than a copy, so later writes show up in it, and the strategy
     * passes this same list on.
     */
    public List<DataMap> getData() {
        return data;
    }

    public MicroFlowIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * Counts every write, null records included, since each call adds one element.
     */
    @Override
    public long getTotalRecords() {
        return data.size();
    }
}

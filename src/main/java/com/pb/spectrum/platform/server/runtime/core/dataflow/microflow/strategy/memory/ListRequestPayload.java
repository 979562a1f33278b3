/*
 * Request payload that carries a batch's records themselves. toString prints only their count,
 * such as "5 records", or null, so logging a request never writes out the records.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.memory;

import com.g1.dcg.stage.DataMap;

import java.io.Serializable;
import java.util.List;

public class ListRequestPayload implements Serializable {
    private List<DataMap> data;

    public ListRequestPayload(List<DataMap> data) {
        this.data = data;
    }

    public List<DataMap> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ListRequestPayload{" +
                "data=" + (data != null ? data.size() + " records" : null) +
                '}';
    }
}

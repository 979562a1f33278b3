package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.memory;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowIdentifier;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.AbstractMicroflowRequestStrategy;

/**
 * An in-memory implementation of the request strategy.  Records written to a {@link ListDataMapOutput} are sent
 * unchanged in the request payload and read back through a {@link ListDataMapInput}.
 */
public class MicroflowMemoryRequestStrategy
        extends AbstractMicroflowRequestStrategy<ListRequestPayload> {

    @Override
    public DataMapOutput doCreateDataMapOutput(MicroFlowIdentifier identifier, long batchIndex) throws Exception {
        return new ListDataMapOutput(identifier);
    }

    @Override
    protected ListRequestPayload doCreateRequestPayload(DataMapOutput output) throws Exception {
        ListDataMapOutput listOutput = (ListDataMapOutput) output;
        ListRequestPayload payload = new ListRequestPayload(listOutput.getData());
        return payload;
    }

    @Override
    protected DataMapInput doCreateDataMapInput(ListRequestPayload payload) throws Exception {
        return new ListDataMapInput(payload.getData());
    }

    @Override
    public void cleanup(String correlationId) {
        // no-op
    }

}

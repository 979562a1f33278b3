/*
 * Handles micro flow responses entirely in memory: each output is written to a list, a success
 * payload carries those lists, and handling it turns each list into a new batch request that reads
 * the list back. On failure the payload carries the request's input records instead, and handling
 * it yields one batch request with failure status fields. Building and handling must pair up,
 * because success handling reads only output data and error handling reads only input data.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.memory;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestHeader;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.BatchRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.AbstractMicroflowResponseStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-memory implementation of the response strategy.  Output records are read into and sent in the
 * {@link ListResponsePayload} in the micro flow response, which are passed to subsequent batch requests via a new
 * {@link ListDataMapInput}.
 */
public class MicroflowMemoryResponseStrategy
        extends AbstractMicroflowResponseStrategy<ListResponsePayload> {

    private static final Logger logger = LoggerFactory.getLogger(MicroflowMemoryResponseStrategy.class);

    /**
     * Every output made here is a ListDataMapOutput, which the cast in getOutputData depends on.
     */
    @Override
    protected DataMapOutput doCreateDataMapOutput(MicroFlowRequestHeader requestHeader, long index) throws Exception {
        return new ListDataMapOutput(requestHeader.getIdentifier());
    }

    /**
     * Includes the input data in the payload.
     */
    @Override
    public ListResponsePayload doGenerateErrorResponsePayload(MicroFlowRequest request) throws Exception {
        // The request payload is cast to ListRequestPayload, and its records become the input data
        // so the failed batch can be sent on unchanged.
        return new ListResponsePayload(
                ((ListRequestPayload) request.getPayload()).getData(),
                null);
    }

    /**
     * Includes output data.
     */
    @Override
    public ListResponsePayload doGenerateResponsePayload(MicroFlowRequest request, List<MicroFlowOutput> outputs) throws Exception {
        // Output lists keep the order of the given outputs, and input data stays null in a success
        // payload.
        List<List<DataMap>> outputData = getOutputData(outputs);
        return new ListResponsePayload(null, outputData);
    }

    /**
     * Creates a batch request for each DataMap output.
     */
    @Override
    protected List<BatchRequest> doHandleResponse(MicroFlowResponse<ListResponsePayload> response) throws Exception {
        // One batch request per output list, each with the request header's index; outputs holding
        // three and zero records give two requests, and the second reads nothing.
        return response.getPayload().getOutputData().stream()
                .map(data -> new BatchRequest(response.getRequestHeader().getIndex(), new ListDataMapInput(data)))
                .collect(Collectors.toList());
    }

    /**
     * Passes on original input data, with status indicating an error occurred.
     */
    @Override
    protected List<BatchRequest> doHandleErrorResponse(MicroFlowResponse<ListResponsePayload> response) throws Exception {
        // Only error payloads set input data, so this is null for a payload built on the success
        // path.
        List<DataMap> inputData = response.getPayload().getInputData();
        Map<String, Object> statusData = new HashMap<>();
        // These entries mark the passed-on records as failed, and the description names the
        // runtime agent and the cause stack trace.
        statusData.put("Status", "F");
        statusData.put("Status.Code", "MicroFlowFailed");
        statusData.put("Status.Description",
                "MicroFlow failed on " + response.getResponseHeader().getRuntimeAgentId()
                        + ", cause: " + response.getException().getCauseStackTrace());
        BatchRequest newBatchRequest = new BatchRequest(response.getRequestHeader().getIndex(), new ListDataMapInput(inputData), statusData);
        return Arrays.asList(newBatchRequest);
    }

    @Override
    public void cleanup(String correlationId) {
        // no-op
    }

    /**
     * Extract the micro flow output.
     */
    private List<List<DataMap>> getOutputData(List<MicroFlowOutput> outputs) {
        // Lists are taken by reference; an empty outputs list gives an empty result and therefore
        // no batch requests.
        List<List<DataMap>> outputData = new ArrayList<>();
        for (MicroFlowOutput output : outputs) {
            ListDataMapOutput listOutput = (ListDataMapOutput) output.getDataMapOutput();
            outputData.add(listOutput.getData());
        }
        return outputData;
    }

}

/*
 * Carries a micro flow result as serializable lists: the original input records after a failure,
 * or one record list per output after a success, with the other field left null.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.memory;

import com.g1.dcg.stage.DataMap;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class ListResponsePayload implements Serializable {
    private List<DataMap> inputData;
    private List<List<DataMap>> outputData;

    public ListResponsePayload(List<DataMap> inputData, List<List<DataMap>> outputData) {
        this.inputData = inputData;
        this.outputData = outputData;
    }

    public List<DataMap> getInputData() {
        return inputData;
    }

    public List<List<DataMap>> getOutputData() {
        return outputData;
    }

    /**
     * Value equality over both lists; Objects.equals accepts null fields, so two error payloads
     * with equal input and null output compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ListResponsePayload that = (ListResponsePayload) o;
        return Objects.equals(inputData, that.inputData)
                && Objects.equals(outputData, that.outputData);
    }

    /**
     * Objects.hash also accepts nulls, which keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(inputData, outputData);
    }

    @Override
    public String toString() {
        return "MicroFlowResponse{" +
                ", inputData=" + inputData +
                ", outputData=" + outputData +
                '}';
    }

}

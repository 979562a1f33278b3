/*
 * Collectors follow one order: initialize once, handleResponse for each microflow response, then
 * close to flush or report.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;

public interface MicroflowStatistics {
    MicroflowStatistics initialize();

    void handleResponse(MicroFlowResponse response);

    void close();
}

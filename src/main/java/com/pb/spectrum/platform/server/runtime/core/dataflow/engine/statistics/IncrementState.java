/*
 * Outcome of one record as counted by port statistics; None changes no count.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

public enum IncrementState {
    None,
    Success,
    Fail,
    Malformed
}

/*
 * Extends StageContextVisitor with three string keys, naming a source stage, an input port and an
 * error port.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.stream;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

public interface StreamStageVisitor extends StageContextVisitor {

    String SOURCE_STAGE = "source";

    String INPUT_PORT = "input_port";

    String ERROR_PORT = "error_port";
}

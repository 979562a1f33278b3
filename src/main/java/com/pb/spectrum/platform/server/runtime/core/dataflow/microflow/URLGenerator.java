package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;

import java.net.URL;

/**
 * Gives the URL by which other nodes reach a micro flow file.
 */
public interface URLGenerator {

	URL generate(MicroFlowFile microFlowFile);
}

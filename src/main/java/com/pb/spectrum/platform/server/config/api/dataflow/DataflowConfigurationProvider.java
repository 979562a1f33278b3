/*
 * Loads dataflows by name or from raw XML bytes, and both paths can fail with a checked exception.
 * Validation of a parsed dataflow returns its findings instead of throwing.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;

public interface DataflowConfigurationProvider
{
	ValidationResults validateDataflow(DataflowVersionDefinition dataflow);

	DataflowVersionDefinition getDataflow(String name) throws DataflowConfigurationException;

	DataflowVersionDefinition parseDataflowXML(byte[] xml) throws DataflowConfigurationException;
}

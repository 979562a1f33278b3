/*
 * Builds a nested dataflow over the given input and output ports, configured by the iterator
 * settings.
 */
package com.g1.dcg.platform.nested;

import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.nested.NestedDataflowIteratorSettings;

import java.util.List;

public interface NestedDataflowFactory
{
	NestedDataflow create(List<InputPort> inputPorts, List<OutputPort> outputPorts,
			NestedDataflowIteratorSettings settings);
}

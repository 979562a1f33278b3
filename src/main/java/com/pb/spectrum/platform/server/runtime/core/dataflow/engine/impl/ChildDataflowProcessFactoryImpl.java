/*
 * Builds a child dataflow that runs inside a parent. The runtime manager creates a process wired
 * to fresh in-memory input and output lists, and the process is then finished and marked as a
 * child of the parent. The result wraps the process with those same lists so records can be handed
 * in and collected out. The runtime manager must be set before create is called.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.platform.ChildDataflow;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ChildDataflowProcessFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChildDataflowProcessFactoryImpl implements ChildDataflowProcessFactory {

	private DataflowRuntimeManager dataflowRuntimeManager;

	public void setDataflowRuntimeManager(DataflowRuntimeManager dataflowRuntimeManager) {
		this.dataflowRuntimeManager = dataflowRuntimeManager;
	}

	@Override
	public ChildDataflow create(Dataflow parentDataflow, DataflowVersionDefinition dataflowVersionDefinition) throws DataflowRuntimeException {
		DataflowProcess dataflowProcess;
		try {
		    // Child dataflows use in-memory lists for their input and output
			List<DataMap> inputData = new ArrayList<DataMap>();
            List<DataMap> outputData = new ArrayList<DataMap>();
			dataflowProcess = dataflowRuntimeManager.createDataflowProcess(dataflowVersionDefinition, (Iterable) inputData, (Collection) outputData);
			dataflowProcess.postBuild();
			dataflowProcess.setTopLevelProcess(false);
			dataflowProcess.setParentDataflow(parentDataflow);
			// The same list objects given to the process go to the wrapper, which is how the
			// wrapper reaches the child's input and output.
			return new ChildDataflowProcessImpl(dataflowProcess, inputData, outputData);
		} catch (Exception e) {
			// Any failure, including one from postBuild or the setters, reaches the caller as a
			// DataflowRuntimeException.
			throw new DataflowRuntimeException(e);
		}
	}
}

/*
 * Lets one prepared DataflowProcess be run again for each new batch of rows. Each execute refills
 * the input list, empties the output list, pushes the stored user, remote flag and run mode onto
 * the process, runs it, and returns a copy of the output list. Stage-context visitors are
 * forwarded to the wrapped process when there is one.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.RestartableDataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Visitable;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RestartableDataflowProcessImpl implements RestartableDataflowProcess, Visitable<StageContextVisitor>{
	private DataflowProcess dataflowProcess;
	private List<DataMap> inputData;
	private List<DataMap> outputData;
	private RunMode runMode;
	private String username;
	private boolean remote;
	
	public RestartableDataflowProcessImpl(DataflowProcess dataflowProcess, List<DataMap> inputData, List<DataMap> outputData) {
		this.dataflowProcess = dataflowProcess;
		this.inputData = inputData;
		this.outputData = outputData;
	}

	@Override
	public void setRunMode(RunMode mode) {
		this.runMode = mode;
	}
	
	public void setUsername(String name) {
		this.username = name;
	}

	public void setRemote(boolean flag) {
		this.remote = flag;
	}
	
	@Override
	public List<DataMap> execute(List<DataMap> inputData) throws DataflowRuntimeException {
		return execute(inputData, null);
	}

	@Override
	public List<DataMap> execute(List<DataMap> inputData, Map<String,String> options) throws DataflowRuntimeException {
		// A null or empty batch is returned as given and the process is not run, so none of the
		// stored settings or options are applied.
		if (inputData==null || inputData.size()==0) {
			return inputData;
		}
		// The lists given to the constructor are cleared and refilled in place rather than
		// replaced, so the same list objects are used on every run.
		this.inputData.clear();
		this.inputData.addAll(inputData);
		outputData.clear();
		// Settings are pushed on every run, so a setter called between runs takes effect on the
		// next execute; runMode is null if setRunMode was never called.
		dataflowProcess.setUser(username);
		dataflowProcess.setRemote(remote);
		dataflowProcess.run(runMode, options);
		// A copy is returned so that the clear on the next execute does not empty a list already
		// handed to a caller.
		return new ArrayList<DataMap>(outputData);
	}

	@Override
	public void accept(StageContextVisitor visitor) throws Exception {
		if (dataflowProcess!=null) {
			dataflowProcess.accept(visitor);
		}
	}
}

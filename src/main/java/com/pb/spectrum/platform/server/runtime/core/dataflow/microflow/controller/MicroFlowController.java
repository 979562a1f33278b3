package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.util.List;

public interface MicroFlowController {

	/**
	 * Executes a micro flow
	 *
	 * @param correlationId
	 *            correlation id
	 * @param jobNumber
	 *            job number
	 * @param jobId
	 *            job id
	 * @param dataflowName
	 *            dataflow name
	 * @param stageId
	 *            stage id
	 * @param stageLabel
	 *            stage label
	 * @param batchSize
	 *            batch size
	 * @param groupFieldName
	 *            group field name
	 * @param dataMapInput
	 *            dataMapInput
	 * @param dataMapOutput
	 *            dataMapOutputs
	 * @param cancelMonitor
	 *            micro flow cancel monitor
	 * @param failJobOnMicrofFlowException
	 *            false to log MicroFlowException and continue execution.
	 * @throws MicroFlowException
	 */
	void execute(String correlationId, String jobNumber, String jobId, String dataflowName, String stageId, 
			String stageLabel, int batchSize, String groupFieldName, DataMapInput dataMapInput,
			List<DataMapOutput> dataMapOutput, MicroFlowCancelMonitor cancelMonitor, boolean failJobOnMicrofFlowException)
			throws MicroFlowException;

}

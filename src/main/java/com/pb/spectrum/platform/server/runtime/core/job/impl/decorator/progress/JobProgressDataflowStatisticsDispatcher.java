/*
 * Turns dataflow statistics for batch runs into job progress counts and writes them for the job ID
 * held in the statistics context. The JobTransactionProvider must be set through the setter before
 * dispatch is first called. Each call sums counts over all stages from scratch.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.PortStatistics;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.StageStatistics;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics.DataflowStatisticsDispatcher;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobProgressDataflowStatisticsDispatcher implements DataflowStatisticsDispatcher {

	private static final Logger logger = LoggerFactory.getLogger(JobProgressDataflowStatisticsDispatcher.class);
	private JobTransactionProvider jobTransactionProvider;

	public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider) {
		this.jobTransactionProvider = jobTransactionProvider;
	}

	@Override
	public void dispatch(DataflowProcessState dataflowProcessState, DataflowStatistics statistics) {
		logger.debug("JobProgressStatistics: \n{}", statistics);

		// Non-batch run modes are ignored; the run mode arrives as a string, so it is compared
		// with the enum's string form.
		if (!statistics.getRunMode().equals(RunMode.BATCH.toString())) {
			return;
		}

		try {
			String jobId = (String) statistics.getContextValue("JobID");

			long recordsSucceeded = 0;
			long recordsFailed = 0;
			long recordsMalformed = 0;

			for (StageStatistics stageStatistics : statistics.getStageStatistics().values()) {

				for (PortStatistics portStatistics : stageStatistics.getInputPortStatistics()) {
					// Success and fail counts come only from input ports of terminating stages,
					// while malformed counts come from error input ports of other stages and from
					// error output ports of any stage. Example: a terminating stage with input
					// counts 90 succeeded and 10 failed, plus a stage whose error output port
					// holds 3 malformed, gives 90, 10, 3.
					if (stageStatistics.isTerminatingStage()) {
						recordsSucceeded += portStatistics.getSuccessRecordCount();
						recordsFailed += portStatistics.getFailRecordCount();
					} else if (portStatistics.isErrorPort()) {
						recordsMalformed += portStatistics.getMalformedRecordCount();
					}
				}

				for (PortStatistics portStatistics : stageStatistics.getOutputPortStatistics()) {
					if (portStatistics.isErrorPort()) {
						recordsMalformed += portStatistics.getMalformedRecordCount();
					}
				}
			}

			// All-zero totals skip the write, so a dataflow that has counted nothing writes no
			// progress.
			if (recordsSucceeded > 0 || recordsFailed > 0 || recordsMalformed > 0) {
				logger.debug("updateJobProgress({}, {}, {}, {})", new Object[] {jobId, recordsSucceeded, recordsFailed, recordsMalformed});
				jobTransactionProvider.updateJobProgress(jobId, recordsSucceeded, recordsFailed, recordsMalformed);
			}
		} catch (Exception e) {
			// Errors from the counting or the write are logged and not rethrown, so dispatch
			// returns normally.
			logger.error("Exception during job progress update: {} - {}\n{}", e.getMessage(), dataflowProcessState, statistics, e);
		}
	}
}

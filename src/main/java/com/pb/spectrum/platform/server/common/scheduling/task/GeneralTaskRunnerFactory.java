package com.pb.spectrum.platform.server.common.scheduling.task;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;

/**
 * Gives a fresh runner for a task, by its runnable type.
 */
public interface GeneralTaskRunnerFactory
{
	GeneralTaskRunner createRunner(GeneralTask task) throws ScheduleException;
}

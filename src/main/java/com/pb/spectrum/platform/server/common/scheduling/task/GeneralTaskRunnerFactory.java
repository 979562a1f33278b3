package com.pb.spectrum.platform.server.common.scheduling.task;

/**
 * What gives runners for tasks (the scheduler); each runner is handed it.
 */
public interface GeneralTaskRunnerFactory
{
}

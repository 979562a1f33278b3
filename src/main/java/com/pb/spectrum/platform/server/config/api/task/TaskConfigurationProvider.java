/*
 * Lists the general tasks whose runnable type is among those given.
 */
package com.pb.spectrum.platform.server.config.api.task;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;

import java.util.List;
import java.util.Set;

public interface TaskConfigurationProvider
{
	List<GeneralTask> listTasks(Set<GeneralTask.RunnableType> runnableTypes);
}

/*
 * At startup, loads the configured tasks of the selected runnable types and hands each one to the
 * scheduler. The provider and scheduler manager arrive through setters and must be set before
 * start, because start uses both without null checks. A failure while scheduling one task is
 * logged and does not stop the remaining tasks from being added.
 */
package com.pb.spectrum.platform.server.runtime.core.task;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.SchedulerManager;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationProvider;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeTaskScheduler {
    
    private static final Logger logger = LoggerFactory.getLogger(RuntimeTaskScheduler.class);
    private TaskConfigurationProvider taskConfigurationProvider;
    private SchedulerManager schedulerManager;
    /**
     * Stays an empty set until setRunnableTypes is called, and is passed unchanged to listTasks as
     * the type filter.
     */
    private Set<GeneralTask.RunnableType> runnableTypes = Collections.emptySet();

    public void setTaskConfigurationProvider(TaskConfigurationProvider taskConfigurationProvider) {
        this.taskConfigurationProvider = taskConfigurationProvider;
    }

    public void setSchedulerManager(SchedulerManager schedulerManager) {
        this.schedulerManager = schedulerManager;
    }

    public void setRunnableTypes(Set<GeneralTask.RunnableType> runnableTypes) {
        this.runnableTypes = runnableTypes;
    }
    
    @SystemMethod
    public void start() throws ScheduleException {
        List<GeneralTask> tasks = taskConfigurationProvider.listTasks(runnableTypes);
        for (GeneralTask gt : tasks) {
            try {
                // Errors are caught per task: the task name and message are logged at error level,
                // and the stack trace only at debug level.
                schedulerManager.addTask(gt, false);
            } catch (Exception exc) {
                logger.error("Error scheduling task [{}]: {}", gt.getName(), exc.toString());
                logger.debug("Exception:", exc);
            }
        }
    }
    
}

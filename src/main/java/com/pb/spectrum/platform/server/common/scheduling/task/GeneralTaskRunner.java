/*
 * Base of the runners that execute a task and then chain its follow-up. run resets the error list,
 * lets the subclass do the work in runTask, then takes the post task and post schedule off the
 * task returned by getTask and submits the post task to the scheduler manager. The managers and
 * the factory come in through setters and may be null. Without a scheduler manager, no post task
 * is submitted.
 */
package com.pb.spectrum.platform.server.common.scheduling.task;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.ScheduleFactory;
import com.pb.spectrum.platform.server.common.scheduling.SchedulerManager;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one kind of task. A configured runner is a prototype: {@link #prototype()} gives a fresh runner for each
 * run. After the task has run, the post task it set (if any) is handed to the scheduler with its post schedule.
 */
public abstract class GeneralTaskRunner implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(GeneralTaskRunner.class);

	protected SchedulerManager schedulerManager;
	protected TaskConfigurationProvider taskProvider;
	protected GeneralTaskRunnerFactory jobFactory;
	/**
	 * Errors of the latest run; getExceptions returns this list itself, not a copy.
	 */
	protected List<Exception> exceptions = new ArrayList<>();

	public void setSchedulerManager(SchedulerManager schedulerManager)
	{
		this.schedulerManager = schedulerManager;
	}

	public void setTaskProvider(TaskConfigurationProvider taskProvider)
	{
		this.taskProvider = taskProvider;
	}

	public void setJobFactory(GeneralTaskRunnerFactory jobFactory)
	{
		this.jobFactory = jobFactory;
	}

	public abstract void setTask(GeneralTask task) throws ScheduleException;

	public abstract GeneralTask getTask();

	public abstract GeneralTask.RunnableType getType();

	public abstract void runTask();

	public abstract GeneralTaskRunner prototype();

	public List<Exception> getExceptions()
	{
		return exceptions;
	}

	@Override
	public void run()
	{
		// Cleared first so the list holds only this run's errors, including any that a subclass
		// adds in runTask.
		exceptions.clear();
		runTask();
		GeneralTask task = getTask();
		// A runner with no task has no post task to chain.
		if (task == null)
		{
			return;
		}
		GeneralTask postTask = task.getPostTask();
		ScheduleCondition postSchedule = task.getPostSchedule();
		// Taken off the task before scheduling, so running the same task again does not submit the
		// post task a second time, even when this submission fails.
		task.setPostTask(null);
		task.setPostSchedule(null);
		if (postTask != null && schedulerManager != null)
		{
			// With no post schedule, the post task runs once, straight away.
			postTask.setSchedule(postSchedule != null ? postSchedule : new ScheduleFactory().createRunOnceNowSchedule());
			try
			{
				schedulerManager.addTask(postTask, false);
			}
			catch (ScheduleException e)
			{
				logger.error("Unable to schedule the post task of task " + task.getName(), e);
				// A scheduling failure does not end run with an exception; it is logged and left
				// in exceptions for the caller.
				exceptions.add(e);
			}
		}
	}
}

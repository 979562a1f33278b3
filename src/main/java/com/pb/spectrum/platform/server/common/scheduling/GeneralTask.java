/*
 * A serializable bean describing a scheduled task: an id, a name, an enabled flag, a runnable type
 * with its XML, a schedule, and an optional follow-up task with its own schedule. SchedulerManager
 * reads the id, enabled flag, type and schedule, and may assign the id.
 */
package com.pb.spectrum.platform.server.common.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleCondition;

import java.io.Serializable;

/**
 * A scheduled task: what runs (its runnable type and XML), when (its schedule), and the task to run after it.
 */
public class GeneralTask implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * SchedulerManager picks the runner prototype by this type, and refuses a task whose type has
	 * no runner.
	 */
	public enum RunnableType
	{
		JOB,
		PROCESS,
		FILE,
		HOTFILE
	}

	/**
	 * Null until set; SchedulerManager.addTask assigns a random UUID when it is missing and keys
	 * the scheduled task by it.
	 */
	private String id;
	private String name;
	/**
	 * Enabled by default; SchedulerManager.addTask returns without scheduling a disabled task.
	 */
	private boolean enabled = true;
	private RunnableType runnableType;
	private String runnableXml;
	private ScheduleCondition schedule;
	private GeneralTask postTask;
	private ScheduleCondition postSchedule;

	/**
	 * Makes a shallow copy that leaves out postTask and postSchedule, so the copy has no follow-up
	 * task. The schedule object is shared with the original. A null task throws
	 * NullPointerException.
	 */
	public static GeneralTask copy(GeneralTask task)
	{
		GeneralTask copy = new GeneralTask();
		copy.setId(task.getId());
		copy.setName(task.getName());
		copy.setEnabled(task.isEnabled());
		copy.setRunnableType(task.getRunnableType());
		copy.setRunnableXml(task.getRunnableXml());
		copy.setSchedule(task.getSchedule());
		return copy;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public RunnableType getRunnableType()
	{
		return runnableType;
	}

	public void setRunnableType(RunnableType runnableType)
	{
		this.runnableType = runnableType;
	}

	public String getRunnableXml()
	{
		return runnableXml;
	}

	public void setRunnableXml(String runnableXml)
	{
		this.runnableXml = runnableXml;
	}

	public ScheduleCondition getSchedule()
	{
		return schedule;
	}

	public void setSchedule(ScheduleCondition schedule)
	{
		this.schedule = schedule;
	}

	public GeneralTask getPostTask()
	{
		return postTask;
	}

	public void setPostTask(GeneralTask postTask)
	{
		this.postTask = postTask;
	}

	public ScheduleCondition getPostSchedule()
	{
		return postSchedule;
	}

	public void setPostSchedule(ScheduleCondition postSchedule)
	{
		this.postSchedule = postSchedule;
	}
}

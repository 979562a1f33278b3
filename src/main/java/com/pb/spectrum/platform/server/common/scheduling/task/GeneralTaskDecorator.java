/*
 * Forwards every property of a scheduled task, whether read or written, to the wrapped task. A
 * subclass can add behaviour while the wrapped task stays the only holder of the id, name, enabled
 * flag, runnable type and XML, schedule, post task and post schedule. The decorator keeps none of
 * these values itself, so a value set through it is seen by anyone holding the wrapped task, and
 * the other way round.
 */
package com.pb.spectrum.platform.server.common.scheduling.task;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;

/**
 * A task that adds to another: every property is the wrapped task's.
 */
public abstract class GeneralTaskDecorator extends GeneralTask
{
	private static final long serialVersionUID = 1L;

	/**
	 * Target of all the accessors; it must be assigned before any of them is called, since each
	 * one dereferences it without a null check.
	 */
	protected GeneralTask task;

	@Override
	public String getId()
	{
		return task.getId();
	}

	@Override
	public void setId(String id)
	{
		task.setId(id);
	}

	@Override
	public String getName()
	{
		return task.getName();
	}

	@Override
	public void setName(String name)
	{
		task.setName(name);
	}

	@Override
	public boolean isEnabled()
	{
		return task.isEnabled();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		task.setEnabled(enabled);
	}

	@Override
	public RunnableType getRunnableType()
	{
		return task.getRunnableType();
	}

	@Override
	public void setRunnableType(RunnableType runnableType)
	{
		task.setRunnableType(runnableType);
	}

	@Override
	public String getRunnableXml()
	{
		return task.getRunnableXml();
	}

	@Override
	public void setRunnableXml(String runnableXml)
	{
		task.setRunnableXml(runnableXml);
	}

	@Override
	public ScheduleCondition getSchedule()
	{
		return task.getSchedule();
	}

	@Override
	public void setSchedule(ScheduleCondition schedule)
	{
		task.setSchedule(schedule);
	}

	@Override
	public GeneralTask getPostTask()
	{
		return task.getPostTask();
	}

	@Override
	public void setPostTask(GeneralTask postTask)
	{
		task.setPostTask(postTask);
	}

	@Override
	public ScheduleCondition getPostSchedule()
	{
		return task.getPostSchedule();
	}

	@Override
	public void setPostSchedule(ScheduleCondition postSchedule)
	{
		task.setPostSchedule(postSchedule);
	}
}

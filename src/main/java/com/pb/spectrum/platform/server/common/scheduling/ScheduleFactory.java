package com.pb.spectrum.platform.server.common.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleCondition;

import java.util.Date;

public class ScheduleFactory
{
	/**
	 * @return a schedule that runs its task once, as soon as it is scheduled
	 */
	public ScheduleCondition createRunOnceNowSchedule()
	{
		return new RunOnceNow();
	}

	private static final class RunOnceNow implements ScheduleCondition
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Date getNextRun(Date previousRun)
		{
			return previousRun == null ? new Date() : null;
		}
	}
}

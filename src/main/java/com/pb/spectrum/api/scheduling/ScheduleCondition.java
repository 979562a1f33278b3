package com.pb.spectrum.api.scheduling;

import java.io.Serializable;
import java.util.Date;

/**
 * When a scheduled task runs.
 */
public interface ScheduleCondition extends Serializable
{
	/**
	 * @param previousRun the time of the previous run, or null before the first one
	 * @return the time of the next run, or null when the task runs no more
	 */
	Date getNextRun(Date previousRun);
}

/*
 * Job process states; isDead holds only for SUCCEEDED, FAILED and CANCELLED, and toString gives
 * lowercase names such as "paused".
 */
package com.pb.spectrum.platform.server.runtime.api.job;

import java.util.Locale;

public enum JobProcessState
{
	READY,
	RUNNING,
	PAUSED,
	REPORTING,
	SUCCEEDED,
	FAILED,
	CANCELLED;

	public boolean isDead()
	{
		return this == SUCCEEDED || this == FAILED || this == CANCELLED;
	}

	@Override
	public String toString()
	{
		return name().toLowerCase(Locale.ENGLISH);
	}
}

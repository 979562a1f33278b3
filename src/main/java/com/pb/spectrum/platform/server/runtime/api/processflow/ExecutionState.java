/*
 * Execution states; isDead holds for COMPLETED, SUCCEEDED, FAILED and CANCELLED, and toString
 * gives lowercase names.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

import java.util.Locale;

public enum ExecutionState
{
	READY,
	RUNNING,
	COMPLETED,
	SUCCEEDED,
	FAILED,
	CANCELLED;

	public boolean isDead()
	{
		return this == COMPLETED || this == SUCCEEDED || this == FAILED || this == CANCELLED;
	}

	@Override
	public String toString()
	{
		return name().toLowerCase(Locale.ENGLISH);
	}
}

/*
 * Lifecycle states of a dataflow process; isDead is true for the three end states SUCCEEDED,
 * FAILED and CANCELLED.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow;

public enum DataflowProcessState
{
	READY,
	RUNNING,
	SUCCEEDED,
	FAILED,
	CANCELLED;

	public boolean isDead()
	{
		return this == SUCCEEDED || this == FAILED || this == CANCELLED;
	}
}

package com.pb.spectrum.platform.server.transaction.api.processflow;

/**
 * Given to a running activity so that it can link what it starts to the process flow's history.
 */
public class TransactionStatus
{
	private final String activityId;
	private final String processFlowId;

	public TransactionStatus(String activityId, String processFlowId)
	{
		this.activityId = activityId;
		this.processFlowId = processFlowId;
	}

	public String getActivityId()
	{
		return activityId;
	}

	public String getProcessFlowId()
	{
		return processFlowId;
	}
}

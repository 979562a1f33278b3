package com.pb.spectrum.platform.server.runtime.executors.api.pflow;

import java.io.Serializable;

/**
 * What a process flow submission returns: the flow's id and number and the runtime address of the server running it.
 */
public class ProcessFlowSubmitInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String pflowId;
	private final int pflowNum;
	private String runtimeHostname;
	private int runtimePort;

	public ProcessFlowSubmitInfo(String pflowId, int pflowNum)
	{
		this.pflowId = pflowId;
		this.pflowNum = pflowNum;
	}

	public String getPflowId()
	{
		return pflowId;
	}

	public int getPflowNum()
	{
		return pflowNum;
	}

	public void setRuntimeHostname(String runtimeHostname)
	{
		this.runtimeHostname = runtimeHostname;
	}

	public void setRuntimePort(int runtimePort)
	{
		this.runtimePort = runtimePort;
	}

	@Override
	public String toString()
	{
		return "ProcessFlowSubmitInfo [pflowId=" + pflowId + ", pflowNum=" + pflowNum + ", runtimeHostname="
				+ runtimeHostname + ", runtimePort=" + runtimePort + "]";
	}
}

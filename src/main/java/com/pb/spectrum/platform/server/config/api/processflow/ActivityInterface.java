/*
 * A serializable set of five flags that describe an activity's interface: dynamic inputs and
 * outputs, split and join capability, and whether configuration is required. Code sets them only
 * through setters, which DataflowActivityRegistrationFactory calls.
 */
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

public class ActivityInterface implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Every flag defaults to false until it is set.
	 */
	private boolean dynamicInputs;
	private boolean dynamicOutputs;
	private boolean splitCapable;
	private boolean joinCapable;
	private boolean requireConfig;

	public void setDynamicInputs(boolean dynamicInputs)
	{
		this.dynamicInputs = dynamicInputs;
	}

	public void setDynamicOutputs(boolean dynamicOutputs)
	{
		this.dynamicOutputs = dynamicOutputs;
	}

	public void setSplitCapable(boolean splitCapable)
	{
		this.splitCapable = splitCapable;
	}

	public void setJoinCapable(boolean joinCapable)
	{
		this.joinCapable = joinCapable;
	}

	public void setRequireConfig(boolean requireConfig)
	{
		this.requireConfig = requireConfig;
	}
}

package com.pb.spectrum.platform.server.runtime.api.processflow;

public interface ActivityInfo
{
	String getId();

	String getLabel();

	ExecutionState getState();

	Long getResult();
}

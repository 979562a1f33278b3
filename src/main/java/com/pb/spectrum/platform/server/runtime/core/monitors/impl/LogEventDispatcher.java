package com.pb.spectrum.platform.server.runtime.core.monitors.impl;

import com.pb.spectrum.platform.server.runtime.core.monitors.EventDispatcher;
import com.pb.spectrum.platform.server.runtime.core.monitors.LogEventHandler;

/**
 * Hands the monitors' events (service request logs) to the log event handler as they come.
 */
public class LogEventDispatcher implements EventDispatcher
{
	private LogEventHandler logEventHandler = new LogEventHandler();

	@Override
	public void dispatch(Object event)
	{
		logEventHandler.logEvent(event);
	}
}

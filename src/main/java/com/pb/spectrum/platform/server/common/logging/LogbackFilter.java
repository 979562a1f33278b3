package com.pb.spectrum.platform.server.common.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * Passes on only the events logged under a log name (see {@link Slf4JLoggerStack}), or below it; with no log name
 * set it passes everything on.
 */
public class LogbackFilter extends Filter<ILoggingEvent>
{
	private String logName;

	public void setLogName(String logName)
	{
		this.logName = logName;
	}

	@Override
	public FilterReply decide(ILoggingEvent event)
	{
		if (logName == null || logName.isEmpty())
		{
			return FilterReply.NEUTRAL;
		}
		// An event logged with no log name in the MDC is denied.
		String current = event.getMDCPropertyMap().get(Slf4JLoggerStack.MDC_KEY);
		// The added dot lets "a.b.c" pass under "a.b" while "a.bc" does not.
		if (current != null && (current.equals(logName) || current.startsWith(logName + ".")))
		{
			return FilterReply.NEUTRAL;
		}
		return FilterReply.DENY;
	}
}

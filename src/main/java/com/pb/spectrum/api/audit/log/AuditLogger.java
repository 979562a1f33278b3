/*
 * Records a LogEvent under a module and Level, optionally with a comment.
 */
package com.pb.spectrum.api.audit.log;

public interface AuditLogger
{
	enum Level
	{
		INFO,
		ERROR
	}

	void log(String module, Level level, LogEvent event);

	void log(String module, Level level, LogEvent event, String comment);
}

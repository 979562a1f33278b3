package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error;

/**
 * Dispatches dataflow errors to the server log (DataflowErrorLogger) and to the error-record log
 * (DataflowErrorRecordLogger, initialized before use).
 */
public class LoggingDataflowErrorDispatcher implements DataflowErrorDispatcher
{
	private DataflowErrorLogger errorLogger;
	private DataflowErrorRecordLogger errorRecordLogger;

	public void setErrorLogger(DataflowErrorLogger errorLogger)
	{
		this.errorLogger = errorLogger;
	}

	public void setErrorRecordLogger(DataflowErrorRecordLogger errorRecordLogger)
	{
		this.errorRecordLogger = errorRecordLogger;
	}

	@Override
	public void dispatch(DataflowError dataflowError)
	{
		if (errorLogger != null)
		{
			errorLogger.log(dataflowError);
		}
		if (errorRecordLogger != null)
		{
			errorRecordLogger.log(dataflowError);
		}
	}
}

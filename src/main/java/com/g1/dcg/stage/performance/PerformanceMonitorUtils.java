package com.g1.dcg.stage.performance;

public final class PerformanceMonitorUtils
{
	private PerformanceMonitorUtils()
	{
	}

	/**
	 * Formats a processing time given in nanoseconds as hours:minutes:seconds.milliseconds.
	 *
	 * @throws IllegalArgumentException if the time is negative
	 */
	public static String convertProcessingTime(long nanos)
	{
		if (nanos < 0)
		{
			throw new IllegalArgumentException("Processing time cannot be negative: " + nanos);
		}
		long millis = nanos / 1000000L;
		long hours = millis / 3600000L;
		long minutes = (millis / 60000L) % 60;
		long seconds = (millis / 1000L) % 60;
		return String.format("%d:%02d:%02d.%03d", hours, minutes, seconds, millis % 1000);
	}
}

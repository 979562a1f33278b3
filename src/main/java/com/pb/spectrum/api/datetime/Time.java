/*
 * Stores a time of day as one int of milliseconds since midnight, always from 0 to 86399999. Hour,
 * minute and second are derived from it on each call, and equality, ordering and hashing use it
 * directly.
 */
package com.pb.spectrum.api.datetime;

import java.io.Serializable;
import java.time.DateTimeException;
import java.time.LocalTime;

/**
 * A time of day with millisecond precision.
 */
public class Time implements Comparable<Time>, Serializable
{
	private static final long serialVersionUID = 1L;

	static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	private final int millisOfDay;

	public Time(int hour, int minute, double seconds)
	{
		if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || seconds < 0 || seconds >= 60)
		{
			throw new IllegalArgumentException("Invalid time: " + hour + ":" + minute + ":" + seconds);
		}
		// Seconds are rounded to the nearest millisecond, which can carry over: hour 10, minute
		// 15, seconds 59.9996 give 10:16:00.000.
		long millis = hour * 3600000L + minute * 60000L + Math.round(seconds * 1000);
		// Rounding at the very end of the day would reach 86400000, so the value is capped at the
		// last millisecond, 23:59:59.999.
		this.millisOfDay = (int) Math.min(millis, MILLIS_PER_DAY - 1);
	}

	/**
	 * @param millisOfDay milliseconds since midnight
	 */
	public Time(long millisOfDay)
	{
		if (millisOfDay < 0 || millisOfDay >= MILLIS_PER_DAY)
		{
			throw new IllegalArgumentException("Milliseconds of day out of range: " + millisOfDay);
		}
		this.millisOfDay = (int) millisOfDay;
	}

	public static Time valueOf(String value)
	{
		try
		{
			// Accepts HH:mm, and HH:mm:ss with a fraction; digits finer than a millisecond are
			// truncated.
			return new Time(LocalTime.parse(value.trim()).toNanoOfDay() / 1000000L);
		}
		catch (DateTimeException e)
		{
			throw new IllegalArgumentException("Invalid time (HH:mm:ss expected): " + value, e);
		}
	}

	public int getHour()
	{
		return millisOfDay / 3600000;
	}

	public int getMinute()
	{
		return millisOfDay / 60000 % 60;
	}

	public int getSeconds()
	{
		return millisOfDay / 1000 % 60;
	}

	public int getMillisOfDay()
	{
		return millisOfDay;
	}

	@Override
	public int compareTo(Time other)
	{
		return Integer.compare(millisOfDay, other.millisOfDay);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Time && ((Time) obj).millisOfDay == millisOfDay;
	}

	@Override
	public int hashCode()
	{
		return millisOfDay;
	}

	@Override
	public String toString()
	{
		String text = String.format("%02d:%02d:%02d", getHour(), getMinute(), getSeconds());
		int millis = millisOfDay % 1000;
		// Milliseconds are shown only when non-zero: 45296789 prints 12:34:56.789, and 45296000
		// prints 12:34:56.
		return millis == 0 ? text : text + String.format(".%03d", millis);
	}
}

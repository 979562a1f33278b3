/*
 * Immutable pair of a Date and a Time, each validated by its own class, with every getter
 * delegating to one of them. Ordering compares the date first and the time only on a tie. toString
 * joins the two with a space, a form valueOf accepts back.
 */
package com.pb.spectrum.api.datetime;

import java.io.Serializable;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * A date and a time of day; milliseconds are read and written in the default time zone.
 */
public class DateTime implements Comparable<DateTime>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Date date;
	private final Time time;

	public DateTime(int year, int month, int day, int hour, int minute, double seconds)
	{
		this(new Date(year, month, day), new Time(hour, minute, seconds));
	}

	public DateTime(long timeInMilliSeconds)
	{
		this(Instant.ofEpochMilli(timeInMilliSeconds).atZone(ZoneId.systemDefault()).toLocalDateTime());
	}

	public DateTime(Date date, Time time)
	{
		if (date == null || time == null)
		{
			throw new IllegalArgumentException("Date and time are required");
		}
		this.date = date;
		this.time = time;
	}

	private DateTime(LocalDateTime dateTime)
	{
		// Dividing nanoseconds of the day by one million truncates to whole milliseconds, so
		// 10:00:00.0009 becomes 10:00:00.000.
		this(new Date(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth()),
				new Time(dateTime.toLocalTime().toNanoOfDay() / 1000000L));
	}

	public static DateTime valueOf(String value)
	{
		try
		{
			// Every space becomes T, so a space or the ISO T both work as separator; seconds and a
			// fraction are optional.
			return new DateTime(LocalDateTime.parse(value.trim().replace(' ', 'T')));
		}
		catch (DateTimeException e)
		{
			throw new IllegalArgumentException("Invalid date time (yyyy-MM-dd HH:mm:ss expected): " + value, e);
		}
	}

	public int getYear()
	{
		return date.getYear();
	}

	public int getMonth()
	{
		return date.getMonth();
	}

	public int getDay()
	{
		return date.getDay();
	}

	public int getHour()
	{
		return time.getHour();
	}

	public int getMinute()
	{
		return time.getMinute();
	}

	public int getSeconds()
	{
		// Whole seconds only; the time's milliseconds are not returned.
		return time.getSeconds();
	}

	public long getTimeInMilliSeconds()
	{
		// Adds the time's millis to local midnight, then resolves in the default zone; millis
		// 5400250 give 01:30:00.250.
		return date.toLocalDate().atStartOfDay().plusNanos(time.getMillisOfDay() * 1000000L)
				.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Override
	public int compareTo(DateTime other)
	{
		int result = date.compareTo(other.date);
		return result != 0 ? result : time.compareTo(other.time);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DateTime))
		{
			return false;
		}
		DateTime other = (DateTime) obj;
		return date.equals(other.date) && time.equals(other.time);
	}

	@Override
	public int hashCode()
	{
		return date.hashCode() * 31 + time.hashCode();
	}

	@Override
	public String toString()
	{
		return date + " " + time;
	}
}

/*
 * Immutable calendar date stored as three ints. The int constructor and valueOf go through
 * LocalDate, so an impossible day is rejected with IllegalArgumentException. compareTo, toString
 * and the millisecond getter rebuild a LocalDate from the fields on each call.
 */
package com.pb.spectrum.api.datetime;

import java.io.Serializable;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * A calendar date (month 1-12); milliseconds are read and written in the default time zone.
 */
public class Date implements Comparable<Date>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final int year;
	private final int month;
	private final int day;

	public Date(int year, int month, int day)
	{
		this(toLocalDate(year, month, day));
	}

	public Date(long timeInMilliSeconds)
	{
		// Keeps only the day in the default zone; the time of day is dropped, so
		// getTimeInMilliSeconds gives that day's start, not the value passed in.
		this(Instant.ofEpochMilli(timeInMilliSeconds).atZone(ZoneId.systemDefault()).toLocalDate());
	}

	private Date(LocalDate date)
	{
		this.year = date.getYear();
		this.month = date.getMonthValue();
		this.day = date.getDayOfMonth();
	}

	private static LocalDate toLocalDate(int year, int month, int day)
	{
		try
		{
			return LocalDate.of(year, month, day);
		}
		catch (DateTimeException e)
		{
			// DateTimeException becomes IllegalArgumentException, so month 2, day 30 fails here
			// with the three values in the message.
			throw new IllegalArgumentException("Invalid date: " + year + "-" + month + "-" + day, e);
		}
	}

	public static Date valueOf(String value)
	{
		try
		{
			// Trims first, then expects yyyy-MM-dd with two-digit month and day.
			return new Date(LocalDate.parse(value.trim()));
		}
		catch (DateTimeException e)
		{
			throw new IllegalArgumentException("Invalid date (yyyy-MM-dd expected): " + value, e);
		}
	}

	public int getYear()
	{
		return year;
	}

	public int getMonth()
	{
		return month;
	}

	public int getDay()
	{
		return day;
	}

	public long getTimeInMilliSeconds()
	{
		// When midnight falls in a daylight-saving gap, atStartOfDay uses the earliest valid time
		// that day.
		return toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	LocalDate toLocalDate()
	{
		return LocalDate.of(year, month, day);
	}

	@Override
	public int compareTo(Date other)
	{
		return toLocalDate().compareTo(other.toLocalDate());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof Date))
		{
			return false;
		}
		Date other = (Date) obj;
		return year == other.year && month == other.month && day == other.day;
	}

	@Override
	public int hashCode()
	{
		// Example: year 1, month 2, day 3 gives (12 + 2) * 31 + 3 = 437.
		return (year * 12 + month) * 31 + day;
	}

	@Override
	public String toString()
	{
		return toLocalDate().toString();
	}
}
